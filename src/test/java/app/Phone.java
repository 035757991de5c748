package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.microemu.app.Headless;

import unnamed.GameCanvas;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless mode and presses the default device's
 * keys, as the phone does.
 */
public abstract class Phone {
    /**
     * Codes the default device sends for its arrow, fire and soft keys. They are negative, so they
     * never meet character keys like '1'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts app.App with the given record store ("memory" or "file") and waits for the menu. */
    static void start(String rms) {
        // The system class loader gives the MIDlet the same App class whose static fields these
        // tests read.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "app.App"});
        waitFor("the menu", new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameCanvas.instance.currentScene == App.mainMenu;
            }
        });
    }

    /** Waits until the splash is over and the menu shows its entry. */
    static void waitForMenuEntry() {
        waitFor("the menu entry", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.currentScene == App.mainMenu && App.mainMenu.selectedLabel != null;
            }
        });
    }

    static void waitFor(String what, Condition condition) {
        // Each wait fails after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    /** Presses a key and holds it for a few frames, then lets it go. */
    static void press(int key) {
        // Holding the key for 250 ms lets at least one frame see it. The 150 ms pause lets a frame
        // see the release before the next press.
        hold(key, 250);
        sleep(150);
    }

    static void hold(int key, long millis) {
        GameCanvas canvas = GameCanvas.instance;
        canvas.keyPressed(key);
        sleep(millis);
        canvas.keyReleased(key);
    }

    /** Steps through the menu with the key until the entry shows. */
    static void goTo(int key, String entry) {
        // Gives up after 10 presses, so a missing entry fails the assertion instead of looping
        // forever.
        for (int i = 0; i < 10 && !entry.equals(label()); i++) {
            press(key);
        }
        assertEquals(entry, label());
    }

    /** The menu's label after one more frame. */
    static String label() {
        // Gives the menu a frame to show the new label.
        sleep(200);
        return App.mainMenu.selectedLabel;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep turns into a failing test.
            throw new RuntimeException(e);
        }
    }
}
