/*
 * Runs one play session as a state machine over a tile map and a player controller. The states are
 * level intro, gift target, play, level left, dying, map loading and load failure. update advances
 * the state on each call, and render draws the map, the 22-pixel status panel and the text for the
 * current state. activate must load the images before render runs, and deactivate drops them
 * again. Floating messages live in a fixed pool of slots, and progress and settings persist in one
 * 8-byte record.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {

    public boolean paused = false;
    private boolean redraw = true;
    /**
     * State codes: 1 intro waits for a key, 2 shows the gift target, 3 is play, 4 and 5 count down
     * after leaving the map or dying, 6 loads the next map, and 7 counts down after a failed load.
     */
    private byte state;
    private int timer;
    public short level;
    public boolean bonus;
    private TileMap map;
    public PlayerController player;
    private Image panelImage;
    private Image fuelImage;
    /**
     * A full panel redraw resets these two fields so that fuel and score get drawn again.
     */
    private short lastFuel;
    private int lastScore;
    private Image digitsImage;
    private Image gameOverImage;
    private Image giftImage;
    /**
     * Derived from difficulty as 70 + 10 * difficulty, so the default of 80 matches difficulty 1.
     */
    public int requiredPercent = 80, requiredGifts;
    public short savedLevel, bestLevel;
    public int bestScore;
    public int difficulty = 1;
    public int frameCount = 0;
    /**
     * Four shorts per slot, at index slot * 4: the first three hold x, y in map coordinates and
     * the remaining duration.
     */
    private short[] messageData;
    private String[] messages;

    private void initMessages(int numMsgs) {
        messageData = new short[numMsgs << 2];
        messages = new String[numMsgs];
    }

    /**
     * Scans from the last slot down for a free one and returns its index, or -1 when all slots are
     * taken and the message is dropped. coordType 1 centres the text on x,y, 2 centres it on the
     * camera and ignores x,y, 3 puts it 12 pixels right of and above the point, and any other
     * value uses x,y as the top-left. Example: text 40 wide and 10 high at (100,50) with type 1 is
     * stored at (80,45).
     */
    public final int addMessage(int x, int y, String str, int duration, int coordType) {
        int idx = messages.length - 1;
        while (idx >= 0 && messages[idx] != null) {
            --idx;
        }
        if (idx >= 0) {
            int w = App.font.stringWidth(str), h = App.font.getHeight();
            switch (coordType) {
                case 1:
                    x -= w >> 1;
                    y -= h >> 1;
                    break;
                case 2:
                    x = map.camX - (w >> 1);
                    y = map.camY - (h >> 1);
                    break;
                case 3:
                    x += 12;
                    y -= 12 + App.font.getHeight();
                    break;
            }
            messageData[idx << 2] = (short) x;
            messageData[(idx << 2) + 1] = (short) y;
            messageData[(idx << 2) + 2] = (short) duration;
            messages[idx] = str;
        }
        return idx;
    }

    private void updateMessages() {
        int idx = messages.length - 1, off = idx << 2;
        for (; idx >= 0; --idx, off -= 4) {
            if (messages[idx] != null) {
                // Post-decrement, so a duration of d keeps the text for d + 1 updates. Example: 2
                // becomes 1, 1 becomes 0, and the third update frees the slot. Each surviving
                // update moves y down by one, so the text drifts up.
                if (messageData[off + 2]-- == 0) {
                    messages[idx] = null;
                } else {
                    --messageData[off + 1];
                }
            }
        }
    }

    private void drawMessages(Graphics g) {
        int idx = messages.length - 1, off = idx << 2;
        for (; idx >= 0; --idx, off -= 4) {
            if (messages[idx] != null) {
                // The 22 pixels shift map space below the status panel, matching where render
                // paints the map.
                g.drawString(messages[idx], map.toScreenX(messageData[off]),
                        22 + map.toScreenY(messageData[off + 1]), 0);
            }
        }
    }

    private void clearMessages() {
        for (int idx = messages.length - 1; idx >= 0; --idx) {
            messages[idx] = null;
        }
    }

    public GameScreen() {
        map = new TileMap();
        player = new PlayerController(map);
        savedLevel = 1;
        bestLevel = 1;
        bestScore = 100;
        initMessages(20);
        loadSettings();
    }

    public final void activate() {
        super.activate();
        System.gc();
        // An IOException here leaves this image and the ones after it unset.
        try {
            panelImage = Image.createImage("/panel.png");
            fuelImage = Image.createImage("/barra_fuel.png");
            digitsImage = Image.createImage("/numeros_t.png");
            gameOverImage = Image.createImage("/game_over.png");
            giftImage = Image.createImage("/regalo_p.png");
        } catch (IOException e) {
        }
        map.loadAssets();
        player.loadImages();
    }

    public final void deactivate() {
        super.deactivate();
        player.releaseImages();
        map.releaseAssets();
        giftImage = gameOverImage = digitsImage = fuelImage = panelImage = null;
    }

    /**
     * A fresh start reloads savedLevel and enters state 6 so that the next update loads the map.
     * Resuming from a pause keeps the state, and during play it sets the canvas pause again so
     * that a key press is needed to continue. The view height excludes the 22-pixel panel.
     */
    public final boolean isReady() {
        App.stopMusic();
        System.gc();
        GameCanvas.instance.keyState = 0;
        map.setViewSize(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight() - 22);
        if (!paused) {
            level = savedLevel;
            bonus = false;
            state = 6;
            player.resetGame();
        } else if (state == 3) {
            GameCanvas.instance.paused = true;
        }
        paused = false;
        redraw = true;
        clearMessages();
        return true;
    }

    public final void onExit() {
        if (paused) {
            // Leaving through a pause selects menu item 1, otherwise item 0.
            App.mainMenu.selectedItem = 1;
        } else {
            App.mainMenu.selectedItem = 0;
        }
    }

    public final void onVisibilityChanged(boolean show) {
        if (show) {
            GameCanvas.instance.keyState = 0;
            // During play the canvas pause stays on, so only onKey lets play continue.
            if (state != 3) {
                GameCanvas.instance.paused = false;
            }
            redraw = true;
        }
    }

    public final void onKey(int key) {
        if (GameCanvas.instance.paused) {
            GameCanvas.instance.paused = false;
        }
    }

    public final void setDifficulty(int diff) {
        difficulty = diff;
        // Difficulty 1 needs 80% of the gifts, difficulty 2 needs 90%.
        requiredPercent = 70 + 10 * diff;
    }

    /**
     * Layout: bit 0 of byte 0 is sound, byte 1 is language, byte 2 is difficulty, byte 3 is the
     * level, and bytes 4 to 7 are the best score. With no record the constructor defaults stay.
     */
    private void loadSettings() {
        byte[][] records;
        if ((records = GameCanvas.readRecords("SCREV")) != null) {
            byte flags = records[0][0];
            App.bSound = (flags & 0x01) != 0;
            App.langID = records[0][1];
            setDifficulty(records[0][2]);
            savedLevel = bestLevel = (short) records[0][3];
            bestScore = GameCanvas.readInt(records[0], 4);
            App.firstTimeRun = false;
        }
    }

    /**
     * The best score and the levels are only ever raised here, never lowered; the level is stored
     * as a single byte.
     */
    public final void saveSettings() {
        if (player.score > bestScore) {
            bestScore = player.score;
        }
        if (level > savedLevel) {
            savedLevel = level;
        }
        if (level > bestLevel) {
            bestLevel = level;
        }
        byte[][] records = new byte[][]{new byte[8]};
        // sound flag, language, difficulty, best level, then the best score in the last 4 bytes
        records[0][0] = (byte) (App.bSound ? 1 : 0);
        records[0][1] = (byte) App.langID;
        records[0][2] = (byte) difficulty;
        records[0][3] = (byte) bestLevel;
        GameCanvas.writeInt(bestScore, records[0], 4);
        GameCanvas.writeRecords("SCREV", records);
    }

    public final void update() {
        // Keys 14 and 13 pause back to the menu in every state except loading.
        if (state != 6 && (GameCanvas.instance.isKeyDown(14)
                || GameCanvas.instance.isKeyDown(13))) {
            paused = true;
            GameCanvas.instance.setScene(App.mainMenu);
            return;
        }
        switch (state) {
            case 1:
                if (GameCanvas.instance.keyState != 0) {
                    if (bonus) {
                        state = 3;
                    } else {
                        // Clears the keys so the press that left the intro does not also skip the
                        // gift target.
                        GameCanvas.instance.keyState = 0;
                        state = 2;
                    }
                }
                break;
            case 2:
                if (GameCanvas.instance.keyState != 0) {
                    state = 3;
                }
                break;
            case 3:
                map.update();
                player.update();
                if (player.dying) {
                    GameCanvas.instance.keyState = 0;
                    timer = 50;
                    state = 5;
                    // A death in a bonus stage adds one life.
                    if (bonus) {
                        ++player.lives;
                    }
                }
                if (player.outOfBounds) {
                    GameCanvas.instance.keyState = 0;
                    timer = 50;
                    state = 4;
                }
                break;
            case 4:
                if (timer-- <= 0) {
                    // A bonus stage follows only a normal level that is a multiple of 5 with every
                    // item collected. Example: level 5 cleared fully keeps level at 5 and loads
                    // /bonus1.map. Finishing that bonus clears the flag and moves to level 6.
                    if (!bonus && map.collected == map.itemCount && level % 5 == 0) {
                        bonus = true;
                    } else {
                        bonus = false;
                    }
                    if (!bonus) {
                        ++level;
                    }
                    state = 6;
                }
                break;
            case 5:
                if (timer-- <= 0) {
                    // With lives left the same map reloads, except that a lost bonus stage ends it
                    // and moves on to the next level. With no lives the session ends at the menu
                    // and progress is saved.
                    if (player.lives > 0) {
                        if (bonus) {
                            bonus = false;
                            ++level;
                        }
                        state = 6;
                    } else {
                        App.mainMenu.selectedItem = 0;
                        GameCanvas.instance.setScene(App.mainMenu);
                        saveSettings();
                    }
                } else {
                    map.update();
                    player.update();
                }
                break;
            case 6:
                clearMessages();
                // Example: bonus at level 10 loads /bonus2.map, otherwise /level10.map.
                String filename = (bonus ? "/bonus" + (level / 5) : "/level" + level) + ".map";
                if (map.loadLevel(filename)) {
                    if (!bonus) {
                        saveSettings();
                    }
                    // Integer percentage of the item count. Example: 80% of 12 items is 960 / 100
                    // = 9. A single item needs 1, because 80 * 1 / 100 would give 0.
                    requiredGifts = map.itemCount == 1 ? 1 : requiredPercent * map.itemCount / 100;
                    player.respawn();
                    state = 1;
                } else {
                    // Undoes the level increment, then waits 100 updates before state 7 leaves for
                    // the text screen.
                    if (!bonus) {
                        --level;
                    }
                    timer = 100;
                    state = 7;
                }
                break;
            case 7:
                if (timer-- <= 0) {
                    App.mainMenu.selectedItem = 0;
                    App.textScreen.kind = 2;
                    GameCanvas.instance.setScene(App.textScreen);
                }
                break;
        }
        updateMessages();
        ++frameCount;
    }

    /**
     * digitsImage is a vertical strip of ten glyphs, 0 at the top. Digits are drawn right to left,
     * each clipped to one glyph and advancing numWidth - 1 pixels. Leading zeros fill maxDigits,
     * and higher digits are dropped. Example: 123 with 5 digits shows 00123, and 123456 shows
     * 23456. A clearColor whose alpha byte is not 0xff fills the area first, so 0 clears to black
     * and 0xff000000 skips the fill.
     */
    private void drawNumber(int rightX, int bottomY, int num, int maxDigits, Graphics g, int clearColor) {
        int numWidth = digitsImage.getWidth();
        int numHeight = digitsImage.getHeight() / 10;

        if ((clearColor & 0xff000000) != 0xff000000) {
            g.setColor(clearColor);
            int clearWidth = maxDigits * (numWidth - 1);
            g.setClip(rightX - clearWidth + 1, bottomY - numHeight + 1, clearWidth, numHeight);
            g.fillRect(rightX - clearWidth + 1, bottomY - numHeight + 1, clearWidth, numHeight);
        }

        rightX -= numWidth - 1;
        bottomY -= numHeight - 1;
        while (maxDigits-- > 0) {
            int digit = num % 10;
            g.setClip(rightX, bottomY, numWidth, numHeight);
            // Shifting the strip up by digit * numHeight brings the wanted glyph into the clip
            // window.
            g.drawImage(digitsImage, rightX, bottomY - digit * numHeight, 0);
            num /= 10;
            rightX -= numWidth - 1;
        }
    }

    /**
     * text1 sits just above the screen centre and text2 just below it, each over a black shadow
     * offset by 2 pixels.
     */
    private static void drawCenteredText(String text1, String text2, Graphics g) {
        int centerX = GameCanvas.instance.getWidth() >> 1, centerY = GameCanvas.instance.getHeight() >> 1;
        int textHeight = App.font.getHeight();

        g.setColor(0x000000);
        g.drawString(text1, centerX + 2, centerY + 2 - textHeight, Graphics.TOP | Graphics.HCENTER);
        if (text2 != null) {
            g.drawString(text2, centerX + 2, centerY + 2, Graphics.TOP | Graphics.HCENTER);
        }

        g.setColor(App.TEXT_COLOR);
        g.drawString(text1, centerX, centerY - textHeight, Graphics.TOP | Graphics.HCENTER);
        if (text2 != null) {
            g.drawString(text2, centerX, centerY, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void render(Graphics g) {
        int width = GameCanvas.instance.getWidth(), height = GameCanvas.instance.getHeight();
        // Subtraction binds tighter than the shift, so this is (width - panel width) / 2, which
        // centres the panel.
        int panelX = width - panelImage.getWidth() >> 1;

        // While loading, the map is not painted.
        if (state != 6) {
            map.paint(g, 0, 22);
        }
        g.setClip(0, 0, width, height);
        g.setFont(App.font);

        // A full panel repaint happens only after isReady or onVisibilityChanged sets redraw.
        if (redraw) {
            g.setColor(0);
            g.fillRect(0, 0, width, panelImage.getHeight());
            g.drawImage(panelImage, panelX + 0, 0, 0);
            lastFuel = 0;
            lastScore = -1;
            redraw = false;
        }

        switch (state) {
            case 1:
                if (bonus) {
                    drawCenteredText(App.texts[2], null, g);
                } else {
                    drawCenteredText(App.texts[0] + " " + level, null, g);
                }
                break;
            case 2:
                drawCenteredText(App.texts[8], Integer.toString(requiredGifts) + App.texts[9], g);
                break;
            case 4:
                if (map.collected == map.itemCount) {
                    drawCenteredText(App.texts[1], App.texts[7], g);
                } else {
                    drawCenteredText(App.texts[1], App.texts[6] + ": " + map.collected + "/" + map.itemCount, g);
                }
                break;
            case 5:
                if (player.lives > 0) {
                    // With lives left nothing is drawn; otherwise the game over image is drawn.
                    break;
                }
                // no lives left: falls through to the game over image
            case 7:
                g.drawImage(gameOverImage, width - gameOverImage.getWidth() >> 1,
                        height - gameOverImage.getHeight() >> 1, 0);
                break;
        }

        // Messages and the pause text are clipped to the area below the panel.
        g.setClip(0, 22, width, height - 22);
        g.setColor(App.TEXT_COLOR);
        drawMessages(g);

        if (GameCanvas.instance.paused) {
            drawCenteredText(App.texts[5], null, g);
        }

        if (state != 6) {
            g.setClip(0, 0, width, 22);
            if (player.fuel != lastFuel) {
                int barWidth = fuelImage.getWidth();
                int barHeight = fuelImage.getHeight();
                // Scales fuel against 128. Example: fuel 64 on a 60-pixel bar shows 30 pixels and
                // blacks out the other 30.
                int fuelW = player.fuel * barWidth / 128;
                g.drawImage(fuelImage, panelX + 46, 16, 0);
                g.setColor(0);
                g.fillRect(panelX + 46 + fuelW, 16, barWidth - fuelW, barHeight);
            }
            if (lastScore != player.score) {
                drawNumber(panelX + 76, 12, player.score, 5, g, 0);
            }
            // Lives use a single digit and are redrawn on every call.
            drawNumber(panelX + 116, 12, player.lives, 1, g, 0);
            // the gift counter blinks once enough gifts are collected
            if (map.collected >= requiredGifts && (frameCount & 0x07) > 0x03) {
            } else {
                // Once enough gifts are collected, the counter is skipped on 4 of every 8 frames,
                // which makes it blink. It is drawn at the bottom right over the map without a
                // background fill.
                g.setClip(0, 0, width, height);
                g.drawImage(giftImage, width - 35, height - 15, 0);
                drawNumber(width - 3, height - 4, map.collected, 2, g, 0xff000000);
            }
        }
    }
}
