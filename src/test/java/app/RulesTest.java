/*
 * Checks single rules of App, GameCanvas, TileMap, Spikes, PlayerController and Sprite, mostly on
 * objects the test builds itself. The MIDlet runs alongside so that resources, App.font and
 * GameCanvas.instance exist. The player tests set input through GameCanvas.instance.keyState, the
 * field key events write, so they share it with the running game. The shared map is loaded in
 * startApp, and the tests that need a fresh level load it again.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Box;
import unnamed.GameCanvas;
import unnamed.PlayerController;
import unnamed.Spikes;
import unnamed.Sprite;
import unnamed.TileMap;

/** The rules the jobs rest on, each run on the phone beside the running MIDlet. */
public class RulesTest extends Phone {
    static TileMap map;

    @BeforeClass
    public static void startApp() {
        start("memory");
        // Waiting for the menu entry makes sure the MIDlet has finished starting before the map
        // loads. The 176 x 198 view matches the screens painted in screenAfterScroll.
        waitForMenuEntry();
        map = new TileMap();
        map.loadAssets();
        map.setViewSize(176, 198);
    }

    @Test
    public void limitClampsAndSwapsItsBounds() {
        // The bounds may come in either order: (5, 10, 0) → 5, (-3, 10, 0) → 0, (12, 0, 10) → 10.
        // The wide pair MAX_VALUE and -1 still returns 5.
        assertEquals(5, App.limit(5, 10, 0));
        assertEquals(0, App.limit(-3, 10, 0));
        assertEquals(10, App.limit(12, 0, 10));
        assertEquals(5, App.limit(5, Integer.MAX_VALUE, -1));
    }

    @Test
    public void randomStaysInItsRange() {
        Set<Integer> below3 = new HashSet<Integer>(), around0 = new HashSet<Integer>();
        // 3000 draws make it near certain that every value appears. Comparing whole sets also
        // shows that nothing falls outside 0..2 or -1..1.
        for (int i = 0; i < 3000; i++) {
            below3.add(App.getRandom(3));
            around0.add(App.getRandom(-1, 1));
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(0, 1, 2)), below3);
        assertEquals(new HashSet<Integer>(Arrays.asList(-1, 0, 1)), around0);
    }

    @Test
    public void loadLinesSplitsWrapsAndReadsUtf16() {
        // With no font and a width of 0 the text is only split into lines, not wrapped.
        String[] menu = App.loadLines("/menu_en.txt", null, 0);
        assertEquals(17, menu.length);
        assertEquals("Sound: ", menu[3]);
        assertEquals("Expert", menu[16]);

        String about = App.loadLines("/about_en.txt", null, 0)[0];
        // Each line wrapped at 100 pixels must fit. With spaces removed, the joined lines must
        // equal the unwrapped text, so wrapping loses no letters.
        String[] wrapped = App.loadLines("/about_en.txt", App.font, 100);
        assertTrue(wrapped.length > 2);
        for (int i = 0; i < wrapped.length; i++) {
            assertTrue(wrapped[i], App.font.stringWidth(wrapped[i]) <= 100);
        }
        assertEquals(about.replace(" ", ""), String.join("", wrapped).replace(" ", ""));

        // utf16.txt is expected to be read as UTF-16. A missing resource gives null.
        assertArrayEquals(new String[] {"Añ", "b"}, App.loadLines("/utf16.txt", null, 0));
        assertNull(App.loadLines("/missing.txt", null, 0));
    }

    @Test
    public void recordsKeepTheirBytesAndLaterRecords() {
        byte[] b = new byte[5];
        // Writes high byte first at the offset: 0x01020304 at 1 gives {0, 1, 2, 3, 4}. The round
        // trip of 0x80000001 checks that the sign bit survives.
        GameCanvas.writeInt(0x01020304, b, 1);
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, b);
        GameCanvas.writeInt(0x80000001, b, 0);
        assertEquals(0x80000001, GameCanvas.readInt(b, 0));

        // Writing one record over a store of two replaces only the first: {{1, 2}, {3}} then {{9}}
        // reads back as {{9}, {3}}.
        GameCanvas.writeRecords("T", new byte[][] {{1, 2}, {3}});
        GameCanvas.writeRecords("T", new byte[][] {{9}});
        assertArrayEquals(new byte[][] {{9}, {3}}, GameCanvas.readRecords("T"));
        assertNull(GameCanvas.readRecords("none"));
    }

    @Test
    public void keysMapToBitsAndDiagonalsSetAndClearTwo() {
        GameCanvas canvas = GameCanvas.instance;
        // Cleared first, because the running canvas writes the same field.
        canvas.keyState = 0;
        canvas.keyPressed(UP);
        assertTrue(canvas.isKeyDown(8));
        canvas.keyReleased(UP);
        assertEquals(0, canvas.keyState);
        // The diagonal '1' sets two bits at once, keyState 5 (binary 101), and releasing it clears
        // both.
        canvas.keyPressed('1');
        assertEquals(5, canvas.keyState);
        canvas.keyPressed(SOFT_RIGHT);
        assertTrue(canvas.isKeyDown(14));
        canvas.keyReleased(SOFT_RIGHT);
        canvas.keyReleased('1');
        assertEquals(0, canvas.keyState);
    }

    @Test
    public void levelLoadsItsStartItemsAndLava() {
        // level1 starts on cell (3, 17), so (84, 420), with 6 items and lava at y 480, the top of
        // row 20. A level file that does not exist gives false.
        assertTrue(map.loadLevel("/level1.map"));
        assertEquals(3 * 24 + 12, map.startX);
        assertEquals(17 * 24 + 12, map.startY);
        assertEquals(6, map.itemCount);
        assertEquals(20 * 24, map.lavaHeight);
        assertFalse(map.loadLevel("/level9.map"));
    }

    @Test
    public void collisionFindsWallsPickupsAndFallingSpikes() {
        map.loadLevel("/level1.map");
        // The box reaches 9 pixels left, 8 up, 7 right and 5 down from the point.
        Box box = new Box((byte) -9, (byte) -8, (byte) 7, (byte) 5);
        // The start point hits nothing, so -1. Cell (0, 17) hits tile 6 and cell (2, 2), a gift
        // cell in PlayTest, hits tile 53; the result is an index into tileData.
        assertEquals(-1, map.findCollision((short) 84, (short) 420, box));
        assertEquals(6, map.tileData[map.findCollision((short) 12, (short) 420, box)]);
        assertEquals(53, map.tileData[map.findCollision((short) 60, (short) 60, box)]);

        Spikes spikes = new Spikes(map);
        spikes.addSpike((short) 84, (short) 300);
        // With the spike at y 300, the box touches it at y 320 but not at y 340.
        assertTrue(spikes.collides((short) 84, (short) 320, box));
        assertFalse(spikes.collides((short) 84, (short) 340, box));
        // After 21 updates the spike's y, positions[1], is 305.
        for (int i = 0; i < 21; i++) {
            spikes.update();
        }
        assertEquals(305, spikes.positions[1]);
        // Updates run until the spike's lower end, y + 5 turned into screen space, passes the view
        // height.
        while (map.toScreenY(spikes.positions[1] + 5) <= map.viewHeight) {
            spikes.update();
        }
        // The first spike leaves the screen while a second one still waits.
        spikes.addSpike((short) 84, (short) 100);
        // The spike that left the screen is dropped, and the waiting one moves into slot 0 still
        // at y 100.
        spikes.update();
        spikes.update();
        assertEquals(1, spikes.count);
        assertEquals(100, spikes.positions[1]);
    }

    /** Scrolls a fresh map of its own and returns the screen it paints. */
    static int[] screenAfterScroll(int dx, int dy, boolean full) {
        // A map of its own, so scrolling here leaves the shared map's camera alone.
        TileMap own = new TileMap();
        own.loadAssets();
        own.setViewSize(176, 198);
        own.loadLevel("/level1.map");
        own.scrollTo(own.camX + dx, own.camY + dy, full);
        Image screen = Image.createImage(176, 198);
        own.paint(screen.getGraphics(), 0, 0);
        int[] rgb = new int[176 * 198];
        screen.getRGB(rgb, 0, 176, 0, 0, 176, 198);
        return rgb;
    }

    @Test
    public void scrollingUpAndSidewaysDrawsWhatAFullRedrawDraws() {
        // Scrolling 15 right and 24 up by the incremental path must paint the same pixels as a
        // full redraw.
        assertArrayEquals(screenAfterScroll(15, -24, true), screenAfterScroll(15, -24, false));
    }

    /** A player of its own on level 1, with keys held through the canvas's key state. */
    static PlayerController playerAt(int x, int y, int keys) {
        // The level is loaded before resetGame and respawn. The test's own position and keys are
        // written after them.
        PlayerController player = new PlayerController(map);
        player.loadImages();
        map.loadLevel("/level1.map");
        player.resetGame();
        player.respawn();
        player.posX = x;
        player.posY = y;
        GameCanvas.instance.keyState = (short) keys;
        return player;
    }

    @Test
    public void thrustBurnsFuelUntilItRunsOut() {
        // Cell (3, 14). Ten frames of thrust take fuel from 128 to 118 and leave velY at -3.
        PlayerController player = playerAt(84, 348, App.KEY_U);
        for (int i = 0; i < 10; i++) {
            player.update();
        }
        assertEquals(118, player.fuel);
        assertEquals(-3, player.velY);
        // With the tank empty, adding the bit for 1 << 12 to the held keys still gives no thrust.
        player.fuel = 0;
        GameCanvas.instance.keyState |= 1 << 12;
        player.update();
        assertFalse(player.thrusting);
    }

    @Test
    public void pickupsCapFuelAndEvery5000PointsGiveALife() {
        // Cell (4, 11) holds a pickup that fills fuel only up to 128.
        PlayerController player = playerAt(4 * 24 + 12, 11 * 24 + 12, 0);
        player.fuel = 100;
        player.update();
        assertEquals(128, player.fuel);

        // The gift at cell (2, 2) gives 25 points, 4990 → 5015. Crossing 5000 raises lives from 3
        // to 4.
        player.posX = player.posY = 2 * 24 + 12;
        player.score = 4990;
        player.update();
        assertEquals(5015, player.score);
        assertEquals(4, player.lives);
        assertEquals(1, map.collected);
    }

    @Test
    public void theTopOpensOnlyWithEnoughGifts() {
        App.game.requiredGifts = 4;
        // From y 14 at velY -3 the player stops at y 12 while gifts are short. After collected
        // reaches 4, the same move leaves the map.
        PlayerController player = playerAt(84, 14, App.KEY_U);
        player.velY = -3;
        player.update();
        assertEquals(12, player.posY);
        assertFalse(player.outOfBounds);
        map.collected = 4;
        player.update();
        assertTrue(player.outOfBounds);
    }

    @Test
    public void lavaKillsSoftly() {
        // At lavaHeight - 4, y 476, a single update kills the player with killMode 1 and takes
        // lives from 3 to 2.
        PlayerController player = playerAt(84, map.lavaHeight - 4, 0);
        player.update();
        assertTrue(player.dying);
        assertEquals(1, player.killMode);
        assertEquals(2, player.lives);
    }

    @Test
    public void spriteLoopsOrStopsPastItsLastFrame() {
        // A 12-pixel image with 3 frames gives 4-pixel frames. With delay 2, six calls advance
        // three times: 1, 2, then 3 wraps to loopFrame 1. With delay 1 and loopFrame -1, frames go
        // 1, 2, 3 and stay at 3.
        Sprite loop = new Sprite(Image.createImage(4, 12), 0, 0, 3, 1, 2);
        Sprite once = new Sprite(Image.createImage(4, 12), 0, 0, 3, -1, 1);
        for (int i = 0; i < 6; i++) {
            loop.nextFrame();
            once.nextFrame();
        }
        assertEquals(1, loop.currentFrame);
        assertEquals(3, once.currentFrame);
    }
}
