/*
 * Runs the title sequence and then the main menu. update() moves state from 0 to the splash (2)
 * and, once animateTitle() reports the drop-in finished or a key was pressed, to the menu (3);
 * render() and onKey() do their work only in those states. The menu is a carousel that shows one
 * label at a time between bouncing arrows. The level, language and difficulty sub-pickers reuse
 * selectedItem codes 11, 12 and 13 and write their choice back to App only on confirm.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {
   /**
    * 0 before the splash is built, 2 while the splash animates, 3 for the interactive menu; render
    * draws nothing while it is 0.
    */
   private byte state = 0;
   public Image titleImage;
   public Image recImage;
   /**
    * 0–8 are carousel entries whose label is menuText[selectedItem]; 11, 12 and 13 are the level,
    * language and difficulty pickers, entered from items 0, 5 and 4.
    */
   public byte selectedItem = 0;
   public byte lastSelectedItem;
   public String[] menuText;
   public String selectedLabel;
   /**
    * Offset added to both arrows. update walks it 2,1,0,-1,-2,-1,… reversing direction at either
    * end.
    */
   public byte bounce = 2;
   public byte bounceDir = 1;
   public int langIndex = App.langID;
   public int difficultyIndex;
   public Image mImage;
   public int fadeTimer;
   public Image pImage;
   public int titleX;
   public int titleXSpeed;
   public int titleY;
   public int titleYSpeed;

    /**
     * Clearing keyState keeps a key still held from the previous scene from acting here, and -1
     * differs from every item, so the next render rebuilds the label.
     */
    public final boolean isReady() {
      GameCanvas.instance.keyState = 0;
      this.lastSelectedItem = -1;
      if (this.state == 3) {
         App.playMusic(App.MUSIC_TITLE, 1);
      }

      return true;
   }

    public final void onExit() {
   }

    /**
     * On first run the menu text is not loaded. The first run starts on item 12, whose label comes
     * only from LANG_NAMES, and menuText is loaded when that language is confirmed.
     */
    public final void activate() {
      super.activate();
      System.gc();
      this.titleImage = GameCanvas.loadImage("/claus_scr.png");
      this.recImage = GameCanvas.loadImage("/rec.png");
      if (!App.firstTimeRun) {
         this.menuText = App.loadLines(App.getTextFileName("menu"), null, 0);
      }

   }

    public final void deactivate() {
      super.deactivate();
      this.recImage = null;
      this.titleImage = null;
      this.menuText = null;
      App.clearBackground();
   }

    /**
     * Also pauses the canvas while hidden, so update and render of this scene stop with the music.
     */
    public final void onVisibilityChanged(boolean enabled) {
      if (enabled) {
         App.playMusic(App.MUSIC_TITLE, 1);
      } else {
         App.stopMusic();
      }

      GameCanvas.instance.paused = !enabled;
   }

    public final synchronized void onKey(int keyCode) {
      short keys = GameCanvas.instance.keyState;
      // Keys are ignored until the splash has finished and state reaches 3.
      if (this.state == 3) {
         if ((keys & App.KEY_L) != 0) {
            // Inside a picker, left changes the picked value instead of moving the carousel. The
            // level wraps from 1 back to bestLevel.
            switch(this.selectedItem) {
            case 11:
               if (App.game.savedLevel > 1) {
                  --App.game.savedLevel;
               } else {
                  App.game.savedLevel = App.game.bestLevel;
               }
               break;
            case 12:
               --this.langIndex;
               if (this.langIndex < 0) {
                  this.langIndex = App.LANG_ID.length - 1;
               }
               break;
            case 13:
               --this.difficultyIndex;
               if (this.difficultyIndex < 0) {
                  this.difficultyIndex = 3;
               }
               break;
            default:
               --this.selectedItem;
               if (this.selectedItem < 0) {
                  this.selectedItem = 8;
               }

               // Item 1 is offered only while a game is paused and item 3 only when music exists.
               // A single extra step skips each, e.g. left from 2 without a paused game lands on
               // 0.
               if (this.selectedItem == 1 && !App.game.paused) {
                  --this.selectedItem;
               }

               if (this.selectedItem == 3 && !App.hasMusic) {
                  --this.selectedItem;
               }
            }
         } else if ((keys & App.KEY_R) != 0) {
            switch(this.selectedItem) {
            case 11:
               if (App.game.savedLevel < App.game.bestLevel) {
                  ++App.game.savedLevel;
               } else {
                  App.game.savedLevel = 1;
               }
               break;
            case 12:
               ++this.langIndex;
               if (this.langIndex >= App.LANG_ID.length) {
                  this.langIndex = 0;
               }
               break;
            case 13:
               ++this.difficultyIndex;
               if (this.difficultyIndex > 3) {
                  this.difficultyIndex = 0;
               }
               break;
            default:
               ++this.selectedItem;
               if (this.selectedItem > 8) {
                  this.selectedItem = 0;
               }

               if (this.selectedItem == 1 && !App.game.paused) {
                  ++this.selectedItem;
               }

               if (this.selectedItem == 3 && !App.hasMusic) {
                  ++this.selectedItem;
               }
            }
         } else if (keyCode == GameCanvas.instance.keyMap[14]) {
            switch(this.selectedItem) {
            case 11:
               this.selectedItem = 0;
               break;
            case 12:
               if (!App.firstTimeRun) {
                  this.selectedItem = 5;
               }
               break;
            case 13:
               this.selectedItem = 4;
            }
         } else if ((GameCanvas.instance.keyState & 12305) != 0) {
            switch(this.selectedItem) {
            case 0:
               this.selectedItem = 11;
               break;
            case 1:
               GameCanvas.instance.setScene(App.game);
               break;
            case 2:
               App.textScreen.kind = 1;
               GameCanvas.instance.setScene(App.textScreen);
               break;
            case 3:
               // Item 3 toggles sound; the label shows menuText[9] or [10] from App.bSound, so it
               // updates on the next render.
               App.bSound = !App.bSound;
               if (App.bSound) {
                  App.playMusic(App.MUSIC_TITLE, 1);
               } else {
                  App.stopMusic();
               }
               break;
            case 4:
               this.difficultyIndex = App.game.difficulty;
               this.selectedItem = 13;
               break;
            case 5:
               this.langIndex = App.langID;
               this.selectedItem = 12;
               break;
            case 6:
               App.textScreen.kind = 0;
               GameCanvas.instance.setScene(App.textScreen);
               break;
            case 7:
               App.textScreen.kind = 4;
               GameCanvas.instance.setScene(App.textScreen);
               break;
            case 8:
               // Settings are saved before the stop request, so a stop that ends the process still
               // keeps them.
               App.stopMusic();
               App.game.saveSettings();
               GameCanvas.instance.requestStop(true);
               break;
            case 11:
               App.game.paused = false;
               if (App.game.savedLevel == 1) {
                  App.textScreen.kind = 3;
                  GameCanvas.instance.setScene(App.textScreen);
               } else {
                  GameCanvas.instance.setScene(App.game);
               }
               break;
            case 12:
               // Both text arrays are dropped before System.gc so the old strings can be reclaimed
               // before the new language's files are read.
               App.langID = this.langIndex;
               App.texts = null;
               this.menuText = null;
               System.gc();
               App.texts = App.loadLines(App.getTextFileName("texts"), null, 0);
               this.menuText = App.loadLines(App.getTextFileName("menu"), null, 0);
               // Confirming the first-run language clears firstTimeRun and opens the normal menu
               // at item 0; later changes return to the language entry.
               if (App.firstTimeRun) {
                  this.selectedItem = 0;
                  App.firstTimeRun = false;
               } else {
                  this.selectedItem = 5;
               }
               break;
            case 13:
               // The difficulty picked with left/right reaches the game only here; backing out
               // leaves App.game.difficulty unchanged.
               App.game.setDifficulty(this.difficultyIndex);
               this.selectedItem = 4;
            }
         }

      }
   }

    public final synchronized void render(Graphics graphics) {
      int width = GameCanvas.instance.getWidth();
      int height = GameCanvas.instance.getHeight();
      short labelY;
      switch(this.state) {
      case 2:
         this.paintSplash(graphics);
         return;
      case 3:
         // Label baseline row sits one font height plus 5 pixels above the bottom edge.
         labelY = (short)(height - App.font.getHeight() - 5);
         App.drawBackground(graphics);
         App.drawRain(graphics, App.layerBack);
         graphics.drawImage(this.titleImage, width >> 1, 2, Graphics.TOP | Graphics.HCENTER);
         // Picker labels replace or extend the menuText entry, e.g. item 11 with savedLevel 4
         // appends 4 to menuText[11], and difficulty 2 shows menuText[15].
         if (this.selectedItem != this.lastSelectedItem) {
            if (this.menuText != null) {
               this.selectedLabel = this.menuText[this.selectedItem];
            }

            switch(this.selectedItem) {
            case 3:
               this.selectedLabel = (new StringBuffer()).append(this.selectedLabel).append(App.bSound ? this.menuText[9] : this.menuText[10]).toString();
               break;
            case 11:
               this.selectedLabel = (new StringBuffer()).append(this.selectedLabel).append(App.game.savedLevel).toString();
               break;
            case 12:
               this.selectedLabel = App.LANG_NAMES[this.langIndex];
               break;
            case 13:
               this.selectedLabel = this.menuText[13 + this.difficultyIndex];
            }
         }

         int labelWidth = App.font.stringWidth(this.selectedLabel);
         // The shift binds after the subtraction: width 176 and label 60 give x 58.
         int labelX = width - labelWidth >> 1;
         int leftArrowX = labelX - App.font.charWidth('<') - 5 - this.bounce;
         int rightArrowX = labelX + labelWidth + 5 + this.bounce;
         graphics.setFont(App.font);
         // The rec image is centred horizontally and vertically on the label line, under the text.
         graphics.drawImage(this.recImage, width - this.recImage.getWidth() >> 1, labelY + (App.font.getHeight() - this.recImage.getHeight() >> 1), 0);
         graphics.setColor(16777215);
         graphics.drawString("<", leftArrowX, labelY, 0);
         graphics.drawString(">", rightArrowX, labelY, 0);
         graphics.setColor(App.TEXT_COLOR);
         graphics.drawString(this.selectedLabel, labelX, labelY, 0);
         App.drawRain(graphics, App.layerFront);
      }

   }

    public final synchronized void update() {
      switch(this.state) {
      case 0:
         // The image returned here is not kept.
         GameCanvas.loadImage("/mf0.png");
         this.initSplash();
         this.state = 2;
         return;
      default:
         return;
      case 2:
         // The menu starts on the language picker during the first run.
         if (this.animateTitle()) {
            this.releaseSplash();
            GameCanvas.instance.keyState = 0;
            App.playMusic(App.MUSIC_TITLE, 1);
            this.state = 3;
            if (App.firstTimeRun) {
               this.selectedItem = 12;
            }
         }
         break;
      case 3:
         // Direction flips on reaching ±2, before the step, so bounce never leaves -2..2.
         if (this.bounce == 2 || this.bounce == -2) {
            this.bounceDir = (byte)(-this.bounceDir);
         }

         this.bounce += this.bounceDir;
      }

   }

   /**
    * Image load failures are swallowed, leaving the fields null for paintSplash.
    */
   private void initSplash() {
      try {
         this.mImage = Image.createImage("/m.png");
         this.pImage = Image.createImage("/p.png");
      } catch (Exception e) {
      }

      this.titleX = -100;
      this.titleXSpeed = 0;
      this.titleY = -150;
      this.titleYSpeed = 0;
      // number of frames in two seconds
      this.fadeTimer = (int)(2L * (1000L / GameCanvas.instance.frameDelay));
   }

   private void releaseSplash() {
      this.pImage = null;
      this.mImage = null;
   }

   /**
    * Returns true when the splash should end.
    */
   private boolean animateTitle() {
      // Each coordinate falls with speed growing by 1 per frame up to 9.
      if (++this.titleXSpeed > 9) {
         this.titleXSpeed = 9;
      }

      // On passing 8 it is clamped and bounces back at 3/4 speed, truncated toward zero: 9 becomes
      // -6, and 1 becomes 0, which lets the motion settle.
      if ((this.titleX += this.titleXSpeed) > 8) {
         this.titleX = 8;
         this.titleXSpeed = -this.titleXSpeed * 3 / 4;
      }

      if (++this.titleYSpeed > 9) {
         this.titleYSpeed = 9;
      }

      if ((this.titleY += this.titleYSpeed) > 8) {
         this.titleY = 8;
         this.titleYSpeed = -this.titleYSpeed * 3 / 4;
      }

      // The countdown runs only once both coordinates rest at 8 with zero speed.
      if (this.titleX == 8 && this.titleXSpeed == 0 && this.titleY == 8 && this.titleYSpeed == 0) {
         --this.fadeTimer;
      }

      // Any pressed key skips the rest of the splash.
      if (this.fadeTimer != 0 && GameCanvas.instance.keyState == 0) {
         return false;
      } else {
         return true;
      }
   }

   private void paintSplash(Graphics graphics) {
      int width = GameCanvas.instance.getWidth();
      int height = GameCanvas.instance.getHeight();
      int x = width - this.mImage.getWidth() >> 1;
      int y = height - this.mImage.getHeight() >> 1;
      graphics.setColor(16737792);
      graphics.fillRect(0, 0, width, height);
      graphics.drawImage(this.mImage, x, y, 0);
      // titleX and titleY both act as vertical offsets, one for each pImage copy. Their different
      // start heights, -100 and -150, stagger the two drops.
      graphics.drawImage(this.pImage, x + 73, y + this.titleX, 0);
      graphics.drawImage(this.pImage, x + 97, y + this.titleY, 0);
   }
}
