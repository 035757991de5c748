/*
 * Holds a level's tile grid, its scrolling background and its collision tests. loadAssets loads
 * tile frames, per-tile collision boxes and overlay images; setViewSize must then allocate the two
 * offscreen buffers before loadLevel, because loadLevel ends with a full scrollTo that draws into
 * them. Each frame scrollTo shifts the previous background into the other buffer, redraws only the
 * exposed strips and swaps the two, and paint copies the front buffer and draws items, traps, the
 * player, falling spikes and lava on top. update raises the lava and advances the spikes, and
 * findCollision tests a box against the tiles under its corners.
 */
package unnamed;

import app.App;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public Image[] tiles;
    public int mapCols;
    public int mapRows;
    public int levelWidth;
    public int levelHeight;
    /**
     * Tile codes read from the level file, one byte per cell in row order; mapCols * mapRows must
     * fit in 1024.
     */
    public byte[] tileData = new byte[1024];
    public int viewWidth;
    public int viewHeight;
    public int halfViewWidth;
    public int halfViewHeight;
    public int lastScrollX;
    public int lastScrollY;
    /**
     * Camera centre in map pixels. offsetX/offsetY convert map coordinates to view coordinates.
     */
    public int camX;
    public int camY;
    private int offsetX;
    private int offsetY;
    private Image bufferA;
    private Image bufferB;
    private Graphics graphicsA;
    private Graphics graphicsB;
    /**
     * Indexed by tile code; a null entry means that tile never collides.
     */
    private Box[][] tileBoxes;
    /**
     * Count of code-53 tiles found by loadLevel.
     */
    public short itemCount;
    public short collected;
    private Sprite regaloSprite;
    private Sprite fuelSprite;
    private Sprite lifeSprite;
    private Image lavaImage;
    private Image finishImage;
    private Image arrowImage;
    private byte arrowBob;
    private Spikes spikes = new Spikes(this);
    public short lavaHeight;
    /**
     * Lava height times ten, so lavaSpeed moves it in tenths of a pixel per update.
     */
    private short lavaHeightScaled;
    public byte lavaSpeed;
    public byte lavaFrame;
    public byte frameCounter;
    public short startX;
    public short startY;

    // File layout: tile count, then per tile a box count followed by 4 bytes per box
    private static Box[][] loadTileBoxes(String path) {
      Box[][] boxes = null;
      byte[] data;
      // Returns null when the resource cannot be loaded. A tile with a box count of 0 keeps a null
      // entry.
      if ((data = GameCanvas.instance.loadResource(path)) != null) {
         int pos = 0;
         byte tileCount;
         boxes = new Box[tileCount = data[pos++]][];

         for(int tile = 0; tile < tileCount; ++tile) {
            byte boxCount;
            if ((boxCount = data[pos++]) != 0) {
               boxes[tile] = new Box[boxCount];

               for(int box = 0; box < boxCount; ++box) {
                  boxes[tile][box] = new Box(data[pos], data[pos + 1], data[pos + 2], data[pos + 3]);
                  pos += 4;
               }
            }
         }
      }

      return boxes;
   }

    public final void loadAssets() {
      try {
         this.tiles = App.loadFrames("/tiles_t.png", 24, 24);
         this.tileBoxes = loadTileBoxes("/tiles_t.box");
         this.regaloSprite = new Sprite(Image.createImage("/regalo_t.png"), -6, -3, 4, 0, 2);
         this.fuelSprite = new Sprite(Image.createImage("/fuel_t.png"), -1, -1, 3, 0, 3);
         this.lifeSprite = new Sprite(Image.createImage("/life_t.png"), -7, -1, 4, 0, 3);
         this.lavaImage = Image.createImage("/lava_t.png");
         this.arrowImage = Image.createImage("/flecha.png");
         this.finishImage = Image.createImage("/finish.png");
      } catch (Exception e) {
      }

      // Makes the first incremental scroll see a huge move, so dx and dy clamp to the full view
      // and everything is redrawn.
      this.lastScrollX = Integer.MAX_VALUE;
      this.lastScrollY = Integer.MAX_VALUE;
   }

    public final void releaseAssets() {
      for(int index = 0; index < this.tiles.length; ++index) {
         this.tiles[index] = null;
      }

      this.tiles = null;
      this.tileBoxes = null;
      this.lifeSprite = null;
      this.fuelSprite = null;
      this.regaloSprite = null;
      this.arrowImage = null;
      this.lavaImage = null;
   }

    /**
     * Buffers are recreated only when the size changes, and their content is undefined until the
     * next full scrollTo.
     */
    public final void setViewSize(int width, int height) {
      if (width != this.viewWidth || height != this.viewHeight) {
         this.viewWidth = width;
         this.halfViewWidth = width >> 1;
         this.viewHeight = height;
         this.halfViewHeight = height >> 1;
         this.graphicsA = (this.bufferA = Image.createImage(width, height)).getGraphics();
         this.graphicsB = (this.bufferB = Image.createImage(width, height)).getGraphics();
      }

   }

    public final int toScreenX(int x) {
      return this.offsetX + x;
   }

    public final int toScreenY(int y) {
      return this.offsetY + y;
   }

    private int tileIndex(int x, int y) {
      return y / 24 * this.mapCols + x / 24;
   }

    /**
     * Edges are inclusive, so boxes that only touch count as overlapping: right edge 10 against
     * left edge 10 is a hit.
     */
    public static boolean boxesOverlap(short x1, short y1, Box box1, short x2, short y2, Box box2) {
      return x1 + box1.left <= x2 + box2.right && y1 + box1.top <= y2 + box2.bottom && x1 + box1.right >= x2 + box2.left && y1 + box1.bottom >= y2 + box2.top;
   }

    private boolean collidesWithBoxes(short x, short y, Box box, short tileX, short tileY, Box[] boxes) {
      for(int index = boxes.length - 1; index >= 0; --index) {
         if (boxesOverlap(x, y, box, tileX, tileY, boxes[index])) {
            return true;
         }
      }

      return false;
   }

    // Returns -2 when hit by a falling spike, the colliding tile index, or -1 when free
    public final int findCollision(short x, short y, Box box) {
      // Falling spikes are tested before the map and take priority over any tile hit.
      if (this.spikes.collides(x, y, box)) {
         return -2;
      }

      int index = this.tileIndex(x + box.left, y + box.top);
      Box[] boxes;
      // The tile origin comes from the index: with 20 columns, index 45 is column 5, row 2, so its
      // origin is (120, 48).
      if ((boxes = this.tileBoxes[this.tileData[index]]) != null
            && this.collidesWithBoxes(x, y, box, (short)(index % this.mapCols * 24), (short)(index / this.mapCols * 24), boxes)) {
         return index;
      }

      index = this.tileIndex(x + box.right, y + box.top);
      if ((boxes = this.tileBoxes[this.tileData[index]]) != null
            && this.collidesWithBoxes(x, y, box, (short)(index % this.mapCols * 24), (short)(index / this.mapCols * 24), boxes)) {
         return index;
      }

      index = this.tileIndex(x + box.left, y + box.bottom);
      if ((boxes = this.tileBoxes[this.tileData[index]]) != null
            && this.collidesWithBoxes(x, y, box, (short)(index % this.mapCols * 24), (short)(index / this.mapCols * 24), boxes)) {
         return index;
      }

      index = this.tileIndex(x + box.right, y + box.bottom);
      if ((boxes = this.tileBoxes[this.tileData[index]]) != null
            && this.collidesWithBoxes(x, y, box, (short)(index % this.mapCols * 24), (short)(index / this.mapCols * 24), boxes)) {
         return index;
      }

      return -1;
   }

    public final boolean loadLevel(String path) {
      // Clears spikes left from the previous level.
      this.spikes.count = 0;

      try {
         InputStream in;
         // False only when the resource is missing. A read error is printed and the scan below
         // runs on whatever tileData holds.
         if ((in = this.getClass().getResourceAsStream(path)) == null) {
            return false;
         }

         // Header is three bytes: columns, rows, lava speed, then the cells.
         this.levelWidth = (this.mapCols = in.read()) * 24;
         this.levelHeight = (this.mapRows = in.read()) * 24;
         this.lavaSpeed = (byte)in.read();
         new DataInputStream(in).readFully(this.tileData, 0, this.mapCols * this.mapRows);
         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.itemCount = 0;
      this.collected = 0;
      int index = 0;

      for(int row = 0; row < this.mapRows; ++row) {
         for(int col = 0; col < this.mapCols; ++col) {
            switch(this.tileData[index]) {
            case 0:
            case 3:
               // pick a random variant of the background tile
               this.tileData[index] += (byte)((App.rand.nextInt() & 15) % 3);
               break;
            case 50:
               // The start is the cell centre: column 4, row 2 gives (108, 60). The marker becomes
               // plain tile 3.
               this.startX = (short)(col * 24 + 12);
               this.startY = (short)(row * 24 + 12);
               this.tileData[index] = 3;
               break;
            case 53:
               ++this.itemCount;
            }

            ++index;
         }
      }

      // Lava begins at the bottom edge of the level.
      this.lavaHeight = (short)this.levelHeight;
      this.lavaHeightScaled = (short)(this.lavaHeight * 10);
      this.scrollTo(this.startX, this.startY, true);
      return true;
   }

    /**
     * Draws the tiles covering a view rectangle into a buffer. The first tile can start left of or
     * above the rectangle, and the clip trims it.
     */
    private final void drawTileRegion(Graphics graphics, int x, int y, int width, int height) {
      if (width != 0 && height != 0) {
         graphics.setClip(x, y, width, height);
         // View pixel x maps to map pixel camX - halfViewWidth + x. With camX 100, halfViewWidth
         // 88 and x 0, that is 12, so firstCol is 0 and it is drawn at offsetX = -12.
         int firstCol = (this.camX - this.halfViewWidth + x) / 24;
         int firstRow = (this.camY - this.halfViewHeight + y) / 24;
         int lastCol = (this.camX - this.halfViewWidth + x + width - 1) / 24;
         int lastRow = (this.camY - this.halfViewHeight + y + height - 1) / 24;
         int cols = lastCol - firstCol + 1;
         int rows = lastRow - firstRow + 1;
         int rowSkip = this.mapCols - cols;
         int startScreenX = this.offsetX + firstCol * 24;
         int startScreenY = this.offsetY + firstRow * 24;
         int index = firstRow * this.mapCols + firstCol;

         for(int screenY = startScreenY; rows != 0; --rows) {
            int screenX = startScreenX;

            for(int col = cols; col != 0; --col) {
               byte tile;
               // Codes with no tile frame, such as item and trap markers, get background tile 3,
               // and drawWorld draws their overlay.
               if ((tile = this.tileData[index++]) >= this.tiles.length) {
                  tile = 3;
               }

               graphics.drawImage(this.tiles[tile], screenX, screenY, 0);
               screenX += 24;
            }

            index += rowSkip;
            screenY += 24;
         }

      }
   }

    /**
     * Draws everything that changes between frames over the copied background: overlays for codes
     * above 50, then the player, the falling spikes and the lava, in that order.
     */
    private final void drawWorld(Graphics graphics) {
      int firstCol = (this.camX - this.halfViewWidth) / 24;
      int firstRow = (this.camY - this.halfViewHeight) / 24;
      int lastCol = (this.camX - this.halfViewWidth + this.viewWidth - 1) / 24;
      int lastRow = (this.camY - this.halfViewHeight + this.viewHeight - 1) / 24;
      int cols = lastCol - firstCol + 1;
      int rows = lastRow - firstRow + 1;
      int rowSkip = this.mapCols - cols;
      int startScreenX = this.offsetX + firstCol * 24;
      int startScreenY = this.offsetY + firstRow * 24;
      int index = firstRow * this.mapCols + firstCol;
      int screenY = startScreenY;

      for(int row = rows; row != 0; --row) {
         int screenX = startScreenX;

         for(int col = cols; col != 0; --col) {
            if (this.tileData[index] > 50) {
               switch(this.tileData[index]) {
               case 51:
                  graphics.drawImage(this.arrowImage, screenX + 4, screenY + 5 - this.arrowBob, 0);
                  break;
               case 52:
                  this.fuelSprite.draw(screenX, screenY, graphics);
                  break;
               case 53:
                  this.regaloSprite.draw(screenX, screenY, graphics);
                  break;
               case 54:
                  this.lifeSprite.draw(screenX, screenY, graphics);
                  break;
               case 55: {
                  int mapX = screenX - this.offsetX;
                  int mapY = screenY - this.offsetY;
                  // A trap drops when the player is below its top edge, within 72 pixels of its
                  // centre vertically and within 48 pixels horizontally. The cell turns into plain
                  // tile 3 and a falling spike starts exactly where the still one was drawn.
                  if (App.game.player.posY > mapY && Math.abs(mapY + 12 - App.game.player.posY) < 72 && Math.abs(mapX + 12 - App.game.player.posX) < 48) {
                     this.tileData[index] = 3;
                     this.spikes.addSpike((short)(mapX + 11), (short)(mapY - 4));
                  } else {
                     graphics.drawImage(this.spikes.spikeImage, screenX + 11, screenY - 4, 0);
                  }
                  break;
               }
               case 56:
                  graphics.drawImage(this.spikes.spikeImage, screenX + 11, screenY - 4, 0);
                  break;
               case 57:
                  graphics.drawImage(this.finishImage, screenX, screenY + 8, 0);
               }
            }

            screenX += 24;
            ++index;
         }

         index += rowSkip;
         screenY += 24;
      }

      App.game.player.render(graphics);
      this.spikes.paint(graphics);
      // rising lava: animated surface row with the filled body below it
      int lavaX = startScreenX;
      int lavaY;
      // The lava surface row is drawn 12 pixels above lavaHeight, and only if it is above the
      // screen bottom.
      if ((lavaY = this.toScreenY(this.lavaHeight - 12)) < GameCanvas.instance.getHeight()) {
         int frame = this.lavaFrame;

         // This runs cols + 1 times to cover a partly visible extra column. Each column is one
         // animation frame ahead of its left neighbour.
         for(int col = cols; col >= 0; --col) {
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.clipRect(lavaX, lavaY, 24, 24);
            // The lava image stacks 24-pixel frames vertically: frames 0–2 for the surface and 3–5
            // for the body. The clip shows just one frame.
            graphics.drawImage(this.lavaImage, lavaX, lavaY - frame * 24, 0);
            int y = lavaY + 24;
            int bodyOffset = (3 + frame) * 24;

            // Body tiles repeat down to the screen bottom.
            for(int n = (GameCanvas.instance.getHeight() - y) / 24; n >= 0; --n) {
               graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
               graphics.clipRect(lavaX, y, 24, 24);
               graphics.drawImage(this.lavaImage, lavaX, y - bodyOffset, 0);
               y += 24;
            }

            ++frame;
            frame %= 3;
            lavaX += 24;
         }
      }

   }

    public final void scrollTo(int x, int y, boolean full) {
      // The camera is clamped so the view stays inside the level, then offset = half view -
      // camera. With halfViewWidth 88 and camX 300, offsetX is -212, so map x 300 lands at view x
      // 88.
      this.camX = x = App.limit(x, this.halfViewWidth, this.levelWidth - this.halfViewWidth - 1);
      this.camY = y = App.limit(y, this.halfViewHeight, this.levelHeight - this.halfViewHeight - 1);
      this.offsetX = this.halfViewWidth - x;
      this.offsetY = this.halfViewHeight - y;
      // Only rows above the lava plus one are kept in the buffer, since lava covers the rest.
      int visibleHeight = Math.min(this.toScreenY(this.lavaHeight) + 1, this.viewHeight);
      if (!full) {
         int dx = Math.min(this.viewWidth, Math.abs(this.lastScrollX - x));
         int dy = Math.min(visibleHeight, Math.abs(this.lastScrollY - y));
         if (dx == 0 && dy == 0) {
            return;
         }

         int stripX;
         if (x < this.lastScrollX) {
            stripX = 0;
         } else {
            stripX = this.viewWidth - dx;
         }

         int stripY;
         if (y < this.lastScrollY) {
            stripY = 0;
         } else {
            stripY = this.viewHeight - dy;
         }

         this.graphicsB.setClip(0, 0, this.viewWidth, visibleHeight);
         // The old front image is shifted by the camera move. Moving 5 pixels right draws it at x
         // -5, leaving a 5-pixel strip at stripX = viewWidth - 5 to refill.
         this.graphicsB.drawImage(this.bufferA, this.lastScrollX - x, this.lastScrollY - y, 0);
         // The height is viewHeight - dy and it starts below a top strip, so this strip does not
         // overlap the horizontal strip drawn next.
         this.drawTileRegion(this.graphicsB, stripX, stripY == 0 ? dy : 0, dx, this.viewHeight - dy);
         // Refills the horizontal strip opened by vertical movement. It does nothing when dy is 0.
         this.drawTileRegion(this.graphicsB, 0, stripY, this.viewWidth, dy);
      } else {
         this.drawTileRegion(this.graphicsB, 0, 0, this.viewWidth, visibleHeight);
      }

      // swap front and back buffers
      Image image = this.bufferA;
      this.bufferA = this.bufferB;
      this.bufferB = image;
      Graphics bufferGraphics = this.graphicsA;
      this.graphicsA = this.graphicsB;
      this.graphicsB = bufferGraphics;
      this.lastScrollX = x;
      this.lastScrollY = y;
   }

    /**
     * Call after scrollTo for this frame; x, y is where the view sits on the screen.
     */
    public final void paint(Graphics graphics, int x, int y) {
      int visibleHeight = Math.min(this.toScreenY(this.lavaHeight) + 1, this.viewHeight);
      graphics.setClip(x, y, this.viewWidth, visibleHeight);
      graphics.drawImage(this.bufferA, x, y, 0);
      graphics.setClip(x, y, this.viewWidth, this.viewHeight);
      // Translating lets drawWorld use view coordinates.
      graphics.translate(x, y);
      this.drawWorld(graphics);
      graphics.translate(-x, -y);
      // Lava frames advance once every four paints; arrowBob cycles 0, 1, 2 each paint.
      if (++this.frameCounter > 3) {
         ++this.lavaFrame;
         this.lavaFrame %= 3;
         this.frameCounter = 0;
      }

      ++this.arrowBob;
      this.arrowBob %= 3;
      this.regaloSprite.nextFrame();
      this.fuelSprite.nextFrame();
      this.lifeSprite.nextFrame();
   }

    public final void update() {
      // For example, a lavaSpeed of 5 takes scaled 4800 to 4795, so the lava rises one pixel every
      // two updates.
      this.lavaHeightScaled -= this.lavaSpeed;
      this.lavaHeight = (short)(this.lavaHeightScaled / 10);
      this.spikes.update();
   }
}
