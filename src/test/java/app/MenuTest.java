/*
 * Drives the title menu of the running MIDlet with the key presses from Phone and checks the
 * static state in App and GameCanvas after each step. The MIDlet starts once for the class, and
 * the tests run in name order, each starting from the menu the last one left. job02 has to run
 * before the rest, because the language chooser only opens while firstTimeRun is still set.
 */
package app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

/** The title menu's jobs, on a first run, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Phone {

    @BeforeClass
    public static void startApp() {
        // The in-memory store keeps nothing from another start, unlike the "file" store in
        // SettingsTest, so job02 can still expect a first run.
        start("memory");
    }

    @Test
    public void job01SplashSettlesThenTheMenuShows() {
        // Waits first for the splash image to appear and then for the menu entry, so the null
        // mImage below shows the splash has let its image go.
        waitFor("the splash", () -> App.mainMenu.mImage != null);
        waitForMenuEntry();
        assertEquals(8, App.mainMenu.titleX);
        assertEquals(8, App.mainMenu.titleY);
        assertNull(App.mainMenu.mImage);
        assertNotNull(App.mainMenu.titleImage);
        assertTrue(App.hasMusic);
        // The offset is sampled, 300 ms pass with no key held, and it must have grown, so the
        // background scrolls by itself.
        int offset = App.offsetX;
        sleep(300);
        assertTrue("the background scrolls", App.offsetX > offset);
        assertNotNull(App.rainData);
    }

    @Test
    public void job02FirstRunOpensOnTheLanguageChooser() {
        assertTrue(App.firstTimeRun);
        // The chooser opens on Español, at index 0. LEFT wraps to Italiano, the last of the six
        // names, and two RIGHT presses go 5 → 0 → 1, which is English.
        assertEquals("Español", label());
        press(LEFT);
        assertEquals("Italiano", label());
        press(RIGHT);
        press(RIGHT);
        assertEquals("English", label());
        // Choosing a language loads its texts and clears firstTimeRun, so the chooser does not
        // come back.
        press(SELECT);
        assertEquals("New game", label());
        assertEquals("Level", App.texts[0]);
        assertFalse(App.firstTimeRun);
    }

    @Test
    public void job03LeftAndRightStepThroughTheMenuAndWrap() {
        // Eight RIGHT presses from "New game" visit the seven other entries and wrap back to "New
        // game". LEFT then wraps the other way to "Exit".
        String[] expected = {"Scores", "Sound: on", "Difficulty", "Language", "Help", "About", "Exit", "New game"};
        String[] seen = new String[expected.length];
        for (int i = 0; i < seen.length; i++) {
            press(RIGHT);
            seen[i] = label();
        }
        assertArrayEquals(expected, seen);
        press(LEFT);
        assertEquals("Exit", label());
        // Leaves the menu on "New game" again for the tests that follow.
        press(RIGHT);
    }

    @Test
    public void job10ScoresShowTheLastAndTheBestScore() {
        goTo(RIGHT, "Scores");
        press(SELECT);
        assertEquals(App.textScreen, GameCanvas.instance.currentScene);
        // On the fresh in-memory store the screen is expected to show a last score of 0 and a best
        // score of 100.
        assertArrayEquals(new String[] {"Score", "0", "Best score", "100"}, App.textScreen.lines);
        press(SELECT);
        assertEquals(App.mainMenu, GameCanvas.instance.currentScene);
    }

    @Test
    public void job11SoundTogglesAndTheLabelFollows() {
        goTo(RIGHT, "Sound: on");
        press(SELECT);
        assertEquals("Sound: off", label());
        assertFalse(App.bSound);
        // Turning sound off also drops the music object, not just the flag.
        assertNull(App.music);
        press(SELECT);
        assertEquals("Sound: on", label());
        assertTrue(App.bSound);
    }

    @Test
    public void job12DifficultySetsTheShareOfGifts() {
        goTo(RIGHT, "Difficulty");
        press(SELECT);
        // The choices form a ring: Normal → Hard → Expert → Easy. Easy is stored as difficulty 0
        // with requiredPercent 70, and SettingsTest finds Expert as 3 with 100.
        assertEquals("Normal", label());
        press(RIGHT);
        assertEquals("Hard", label());
        press(RIGHT);
        press(RIGHT);
        assertEquals("Easy", label());
        press(SELECT);
        assertEquals("Difficulty", label());
        assertEquals(0, App.game.difficulty);
        assertEquals(70, App.game.requiredPercent);
    }

    @Test
    public void job13EachLanguageReloadsTextsAndMenu() {
        // Indexed by langID: the word each language's texts put at texts[0].
        String[] level = {"Nivel", "Level", "Niveau", "Level", "Nível", "Livello"};
        goTo(RIGHT, "Language");
        for (int i = 0; i < App.LANG_NAMES.length; i++) {
            // The next index wraps, so from 5 it goes to 0. Over six rounds the language goes once
            // round the ring and ends on English again.
            int next = (App.langID + 1) % App.LANG_NAMES.length;
            // SELECT opens the chooser, RIGHT steps to the next name and the second SELECT applies
            // it.
            press(SELECT);
            press(RIGHT);
            assertEquals(App.LANG_NAMES[next], label());
            press(SELECT);
            assertEquals(level[next], App.texts[0]);
            // Every reload must give the same counts, 10 game texts and 17 menu lines. The label
            // is rebuilt from menuText[5] in the new language.
            assertEquals(10, App.texts.length);
            assertEquals(17, App.mainMenu.menuText.length);
            assertEquals(App.mainMenu.menuText[5], label());
        }
        assertEquals("Language", label());
    }

    @Test
    public void job14HelpIsWrappedAndScrolls() {
        goTo(RIGHT, "Help");
        press(SELECT);
        assertEquals(App.textScreen, GameCanvas.instance.currentScene);
        assertEquals("How to play", App.textScreen.lines[0]);
        for (int i = 0; i < App.textScreen.lines.length; i++) {
            // Each wrapped line must fit the canvas width less 5 pixels.
            assertTrue(App.font.stringWidth(App.textScreen.lines[i]) <= GameCanvas.instance.getWidth() - 5);
        }
        // DOWN makes scrollY negative. A long hold of UP, then a pause, must leave it at exactly
        // 0, so the text never scrolls past its top.
        hold(DOWN, 500);
        assertTrue("down scrolls the text up", App.textScreen.scrollY < 0);
        hold(UP, 1500);
        sleep(300);
        assertEquals(0, App.textScreen.scrollY);
        press(SOFT_RIGHT);
        assertEquals(App.mainMenu, GameCanvas.instance.currentScene);
    }

    @Test
    public void job15AboutScrollsInAndStops() {
        goTo(RIGHT, "About");
        press(SELECT);
        assertEquals(App.textScreen, GameCanvas.instance.currentScene);
        // About opens the text screen with kind 4. Its text scrolls with no key held until scrollY
        // reaches minScroll.
        assertEquals(4, App.textScreen.kind);
        waitFor("the about text to stop", () -> App.textScreen.scrollY == App.textScreen.minScroll);
        assertTrue(App.textScreen.minScroll < GameCanvas.instance.getHeight());
        press(SELECT);
        assertEquals(App.mainMenu, GameCanvas.instance.currentScene);
    }

    @Test
    public void job18HiddenMenuStopsAndGoesOnWhenShown() {
        // Showing a Form hides the canvas, much as an incoming call would.
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("Call"));
        waitFor("the canvas to hide", () -> !GameCanvas.instance.visible);
        int bounce = App.mainMenu.bounce;
        sleep(400);
        // The bounce value must stay the same while the canvas is hidden, so the menu animation
        // stops.
        assertEquals(bounce, App.mainMenu.bounce);
        display.setCurrent(GameCanvas.instance);
        // Once the canvas shows again, the menu goes on by itself with no key pressed, unlike the
        // game in PlayTest.job18.
        waitFor("the menu to go on", () -> GameCanvas.instance.visible && !GameCanvas.instance.paused
                && App.mainMenu.bounce != bounce);
    }
}
