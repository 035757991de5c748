/*
 * Saves settings on Exit with a file-backed record store, then starts the MIDlet again in the same
 * JVM and checks that they come back. user.home points at a fresh temporary directory, so only
 * these two starts share the store. Name order makes job16 save before job17 reads.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import unnamed.GameCanvas;

/** Exit, then a second start of the MIDlet on the same phone: the record store lives in a file. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest extends Phone {

    @BeforeClass
    public static void startApp() throws IOException {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        start("file");
        waitForMenuEntry();
    }

    @Test
    public void job16ExitSavesTheSettingsAndEndsTheMidlet() {
        // First run, so RIGHT and SELECT choose English in the language chooser.
        press(RIGHT);
        press(SELECT);
        goTo(RIGHT, "Sound: on");
        press(SELECT);
        goTo(RIGHT, "Difficulty");
        press(SELECT);
        // From Normal, two RIGHT presses reach Expert, which job17 expects back as difficulty 3
        // with requiredPercent 100.
        press(RIGHT);
        press(RIGHT);
        assertEquals("Expert", label());
        press(SELECT);
        // Written directly, so the exit has a score of 1234 and a level of 4 to save.
        App.game.player.score = 1234;
        App.game.level = 4;
        goTo(RIGHT, "Exit");
        GameCanvas canvas = GameCanvas.instance;
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        press(SELECT);
        // Exit must end the game loop thread and clear GameCanvas.instance before the emulator
        // destroys the MIDlet.
        waitFor("the game loop to end", () -> GameCanvas.instance == null && !canvas.thread.isAlive());
        waitFor("the emulator to destroy the MIDlet", () -> MIDletBridge.getMIDletContext(midlet) == null);
    }

    @Test
    public void job17SettingsComeBackOnTheNextStart() {
        // A new start on a phone begins with the classes' first values.
        App.firstTimeRun = true;
        // Static fields outlive the first start in this JVM. Setting them back to their first
        // values means the values checked below can only come from the file store.
        App.langID = App.LANG_ES;
        App.bSound = true;
        start("file");
        waitForMenuEntry();
        // No language chooser this time: English, sound off with no music, Expert, and level 4 and
        // score 1234 as the saved bests.
        assertFalse(App.firstTimeRun);
        assertEquals("New game", label());
        assertEquals("Level", App.texts[0]);
        assertFalse(App.bSound);
        assertNull(App.music);
        assertEquals(3, App.game.difficulty);
        assertEquals(100, App.game.requiredPercent);
        assertEquals(4, App.game.bestLevel);
        assertEquals(4, App.game.savedLevel);
        assertEquals(1234, App.game.bestScore);
    }
}
