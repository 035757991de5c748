/*
 * Plays the game through the running MIDlet. Key presses are mixed with direct writes to the
 * player's position, so each job reaches its point quickly. All tests share one run in name order:
 * job04 starts level 1, job05 finishes it, job06 loses lives on level 2 until the game ends, job07
 * starts on level 5 and enters the bonus stage, and job08 waits for the ending that follows. job09
 * and job18 then check pausing. Positions are in pixels with 24-pixel cells, so cell (c, r) has
 * its centre at (c*24+12, r*24+12).
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;
import unnamed.PlayerController;

/** The game's jobs, played through levels 1, 2 and 5, the bonus stage and the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Phone {
    /**
     * Read once from App.game. Later tests use it after new games, so they depend on App.game
     * keeping the same player object.
     */
    static PlayerController player;

    @BeforeClass
    public static void startApp() {
        start("memory");
        player = App.game.player;
    }

    /** Puts the player at the centre of a map cell, between two frames. */
    static void moveTo(int col, int row) {
        // Pausing, then waiting 150 ms, lets any frame in progress finish before the position is
        // written. Velocities are zeroed so the player stays on the cell.
        GameCanvas.instance.paused = true;
        sleep(150);
        // For example, cell (3, 17) gives (84, 420).
        player.posX = col * 24 + 12;
        player.posY = row * 24 + 12;
        player.velX = player.velY = 0;
        GameCanvas.instance.paused = false;
    }

    /** Waits for a level to load with the player on its start cell. */
    static void waitForStart(final int col, final int row) {
        waitFor("the start of a level", () -> player.posX == col * 24 + 12 && player.posY == row * 24 + 12
                && !player.dying);
    }

    /** Flies onto each gift's cell in turn; each gives 25 points. */
    static void collect(int[][] gifts) {
        // After i+1 gifts the score must be exactly start + 25*(i+1); from 0 the fourth gift gives
        // 100. A gift counted twice would skip that value and time out.
        final int start = player.score;
        for (int i = 0; i < gifts.length; i++) {
            moveTo(gifts[i][0], gifts[i][1]);
            final int score = start + 25 * (i + 1);
            waitFor("a gift", () -> player.score == score);
        }
    }

    /** Goes past the level title and the gift target into flight. */
    static void fly() {
        press(SELECT);
        press(SELECT);
    }

    @Test
    public void job01AKeySkipsTheSplash() {
        // No wait for the splash comes before this press, so SELECT cuts it short. A positive
        // fadeTimer shows the menu is still fading in.
        press(SELECT);
        waitForMenuEntry();
        assertTrue(App.mainMenu.fadeTimer > 0);
        // This is a first run, so RIGHT goes from Español to English and SELECT applies it.
        press(RIGHT);
        press(SELECT);
        assertEquals("New game", label());
    }

    @Test
    public void job04NewGameChoosesTheStartLevelAndShowsHelpBeforeLevel1() {
        // With bestLevel 3 the start level runs from 1 to 3. LEFT from 1 wraps to 3 and RIGHT
        // wraps back to 1.
        App.game.bestLevel = 3;
        press(SELECT);
        assertEquals("Start level: 1", label());
        press(LEFT);
        assertEquals("Start level: 3", label());
        press(RIGHT);
        assertEquals("Start level: 1", label());
        press(SELECT);
        assertEquals(App.textScreen, GameCanvas.instance.currentScene);
        // Only level 1 shows the Help text first. job07 checks that other levels start at once.
        assertEquals("How to play", App.textScreen.lines[0]);
        press(SELECT);
        assertEquals(App.game, GameCanvas.instance.currentScene);
        assertEquals(1, App.game.level);
    }

    @Test
    public void job05PlayALevelAndLeaveThroughTheTop() {
        waitForStart(3, 17);
        assertEquals(4, App.game.requiredGifts);
        // The level title holds the player still until a key. The first SELECT moves on to the
        // gift target, and flight still waits.
        sleep(300);
        assertEquals("the title shows, no flight yet", 17 * 24 + 12, player.posY);
        press(SELECT);
        assertEquals("the gift target shows, no flight yet", 17 * 24 + 12, player.posY);
        // Holding UP thrusts, so the player rises and fuel drops below the full 128.
        hold(UP, 600);
        assertTrue(player.posY < 17 * 24 + 12);
        assertTrue(player.fuel < 128);
        hold(RIGHT, 300);
        assertTrue(player.posX > 3 * 24 + 12);

        // Cell (3, 1) is at y 36. With too few gifts, UP cannot take the player above y 12 or out
        // of the map.
        moveTo(3, 1);
        hold(UP, 800);
        assertTrue("the top is closed", player.posY >= 12 && !player.outOfBounds);
        // Four gifts meet requiredGifts. After that the top lets the player out, which loads level
        // 2 on cell (3, 15) with all 3 lives.
        collect(new int[][] {{2, 2}, {5, 2}, {6, 5}, {2, 7}});
        moveTo(3, 1);
        hold(UP, 600);
        waitForStart(3, 15);
        assertEquals(2, App.game.level);
        assertEquals(3, player.lives);
    }

    @Test
    public void job06ASpikeKillsTheLevelRestartsAndTheLastLifeEndsTheGame() {
        fly();
        // Up to 30 placements of about 350 ms each, under the trap at (2, 6), until a falling
        // spike hits.
        for (int i = 0; i < 30 && !player.dying; i++) {
            // hovers under the spike trap until the spike it drops falls on the player
            moveTo(2, 6);
            sleep(200);
        }
        assertTrue("the spike falls on the player", player.dying);
        // Lives go from 3 to 2 and level 2 restarts on its start cell.
        waitFor("a death", () -> player.lives == 2);
        waitForStart(3, 15);
        assertEquals(2, App.game.level);

        // Forces the last life and a known score. The move to cell (0, 15) is expected to kill the
        // player and end the game.
        player.lives = 1;
        player.score = 150;
        fly();
        moveTo(0, 15);
        waitFor("the menu", () -> GameCanvas.instance.currentScene == App.mainMenu);
        assertEquals("New game", label());
        // The first "SCREV" record is expected to hold 3 at byte 3 and the score 150 as a
        // four-byte int from byte 4.
        byte[] saved = GameCanvas.readRecords("SCREV")[0];
        assertEquals(3, saved[3]);
        assertEquals(150, GameCanvas.readInt(saved, 4));
    }

    @Test
    public void job07BonusStageFollowsLevel5WithEveryGift() {
        // With bestLevel 5, LEFT from 1 wraps straight to 5.
        App.game.bestLevel = 5;
        press(SELECT);
        goTo(LEFT, "Start level: 5");
        press(SELECT);
        assertEquals("other levels start at once", App.game, GameCanvas.instance.currentScene);
        waitForStart(4, 12);
        fly();
        // Collecting all five gifts and leaving through the top leads into the bonus stage on cell
        // (3, 9), still counted as level 5.
        collect(new int[][] {{3, 2}, {2, 5}, {5, 5}, {6, 8}, {2, 10}});
        moveTo(3, 1);
        hold(UP, 600);
        waitForStart(3, 9);
        assertTrue(App.game.bonus);
        assertEquals(5, App.game.level);

        // A single SELECT starts flight in the bonus stage.
        press(SELECT);
        final int lives = player.lives;
        moveTo(0, 9);
        waitFor("a death", () -> player.dying);
        // A death in the bonus stage costs no life.
        assertEquals("the life comes back", lives, player.lives);
    }

    @Test
    public void job08EndingFollowsTheLastLevel() {
        // After the bonus stage the game goes on to the ending, text screen kind 2, with no more
        // input.
        waitFor("the ending", () -> GameCanvas.instance.currentScene == App.textScreen);
        assertEquals(2, App.textScreen.kind);
        assertTrue(App.textScreen.lines[0].startsWith("Well done!"));
        // Fewer milliseconds per frame lets the ending scroll finish sooner. The delay is set back
        // to 66 so later key presses last as many frames as before.
        GameCanvas.instance.frameDelay = 10;
        waitFor("the menu", () -> GameCanvas.instance.currentScene == App.mainMenu);
        GameCanvas.instance.frameDelay = 66;
        // The ending returns to the menu only after scrollY has reached minScroll.
        assertTrue(App.textScreen.scrollY <= App.textScreen.minScroll);
    }

    @Test
    public void job09PauseAndContinue() {
        assertEquals("New game", label());
        press(SELECT);
        goTo(RIGHT, "Start level: 2");
        press(SELECT);
        waitForStart(3, 15);
        fly();
        hold(UP, 300);
        // SOFT_LEFT opens the pause menu on "Continue". Choosing it returns to the game still
        // paused, with position, level and score unchanged, until any key, here RIGHT, lets play
        // go on.
        press(SOFT_LEFT);
        assertEquals("Continue", label());
        int score = player.score, y = player.posY;
        press(SELECT);
        assertEquals(App.game, GameCanvas.instance.currentScene);
        assertTrue(GameCanvas.instance.paused);
        sleep(300);
        assertEquals(y, player.posY);
        assertEquals(2, App.game.level);
        assertEquals(score, player.score);
        press(RIGHT);
        waitFor("play to go on", () -> player.posY != y);
    }

    @Test
    public void job18HiddenGameStaysPausedUntilAKey() {
        // Hiding and showing the canvas during play leaves the game paused, unlike the menu. The
        // position stays frozen until SELECT is pressed.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("Call"));
        waitFor("the canvas to hide", () -> !GameCanvas.instance.visible);
        display.setCurrent(GameCanvas.instance);
        waitFor("the canvas to show", () -> GameCanvas.instance.visible);
        int y = player.posY;
        sleep(300);
        assertTrue(GameCanvas.instance.paused);
        assertEquals(y, player.posY);
        press(SELECT);
        waitFor("play to go on", () -> player.posY != y);
    }
}
