/*
 * Full-screen singleton canvas that runs a fixed-rate loop on its own thread, updating and then
 * repainting the current scene about every 66 ms. Key events become a bitmask through a keymap
 * table loaded from a resource. init must be called first: it sets the static instance, makes the
 * canvas current and starts the thread. requestStop ends the loop, after which run clears the
 * scene and the instance and can tell the MIDlet it is destroyed. Static helpers wrap media
 * playback, big-endian int packing, record-store access and resource or image loading, and they
 * swallow their exceptions.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas
        implements Runnable {
    /**
     * Set by init and cleared once run finishes; game code reads keyState through it.
     */
    public static GameCanvas instance;
    public Thread thread;

        // per-frame button flags
    public byte[] keyMap;
    /**
     * One bit per button: bits 0..14 match keyMap entries 0..14 by index, while entries 15..18
     * each set two bits at once.
     */
    public short keyState;

        // 1000 / 15 fps
    public long frameDelay;

        // scene
    public BaseScreen currentScene;
    /**
     * Holds whether the installed scene was already active before setScene, so that only scenes
     * the canvas activated itself get deactivated again.
     */
    private boolean sceneWasActive;

        // back-buffer
    private Image backBuffer;
    /**
     * Created lazily in paint, and only when the platform does not double-buffer.
     */
    private Graphics backGraphics;

    private MIDlet midlet;
    /**
     * Chosen by requestStop; decides whether run calls notifyDestroyed after the loop ends.
     */
    private boolean notifyOnExit;
    private boolean stopRequested;

    /**
     * When set, run keeps repainting but skips update; hideNotify sets it, and showNotify clears
     * it only when no scene is installed.
     */
    public boolean paused;

    public boolean visible;

    private GameCanvas(MIDlet _midlet) {
        midlet = _midlet;

        notifyOnExit = true;
        stopRequested = false;
        paused = false;
        visible = true;
        keyState = 0;
        frameDelay = 66L;
        setFullScreenMode(true);

        // keyMap must hold at least 19 entries, since keyPressed and keyReleased read index 18.
        keyMap = loadResource("/keymap.bin");
    }

    /**
     * Call order matters: instance is assigned before the thread starts, so run and the key
     * handlers never see it unset.
     */
    public static GameCanvas init(MIDlet _m) {
        instance = new GameCanvas(_m);
        Display.getDisplay(_m).setCurrent(instance);
        instance.thread = new Thread(instance);
        instance.thread.start();
        return instance;
    }

    public final void paint(Graphics _g) {
        if (!visible || currentScene == null) {
            return;
        }

        // A double-buffered platform lets the scene draw straight to the screen; otherwise it
        // draws into an off-screen image that is then copied at the top-left.
        if (isDoubleBuffered()) {
            currentScene.render(_g);
        } else {
            if (backBuffer == null) {
                // The buffer is sized once, at the first paint, and keeps that size afterwards.
                backBuffer = Image.createImage(getWidth(), getHeight());
                backGraphics = backBuffer.getGraphics();
            }

            currentScene.render(backGraphics);
            _g.drawImage(backBuffer, 0, 0, 0);
        }
    }

    public final void run() {
        long frameStart, elapsed;

        while (!stopRequested) {
            if (visible) {
                frameStart = System.currentTimeMillis();

                if (!paused && currentScene != null) {
                    currentScene.update();
                }

                repaint();
                // serviceRepaints blocks until paint has run, so the measured frame time includes
                // drawing.
                serviceRepaints();

                // If update and paint took 20 ms, the thread sleeps 66 - 20 = 46 ms; past 66 ms it
                // does not sleep at all, so frames slow down rather than being skipped.
                if ((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - elapsed);
                    } catch (InterruptedException _e) {
                    }
                }
            } else {
                try {
                    // While hidden, the loop polls every millisecond without updating or painting.
                    Thread.sleep(1L);
                } catch (InterruptedException _e) {
                }
            }
        }

        paused = false;
        stopRequested = false;
        // Runs the scene's onExit and undoes any activation the canvas made.
        setScene(null);
        instance = null;

        if (notifyOnExit) {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Only sets flags; the loop notices them at its next check, so shutdown happens on the game
     * thread.
     */
    public final synchronized void requestStop(boolean _notifyOnExit) {
        notifyOnExit = _notifyOnExit;
        stopRequested = true;
    }

    public final synchronized void setScene(BaseScreen _s) {
        if (currentScene != null) {
            currentScene.onExit();

            // Deactivates only when the scene was inactive before setScene activated it.
            if (!sceneWasActive) {
                currentScene.deactivate();
            }

            currentScene = null;
        }

        if (_s != null) {
            // Remembers the prior active flag and activates the new scene only if it was inactive.
            if (!(sceneWasActive = _s.active)) {
                _s.activate();
            }

            // A scene that is not ready after activation is not installed; currentScene stays
            // null, so paint and run do nothing.
            if (_s.isReady()) {
                // hideNotify has already passed, so a scene installed while hidden is told here
                // that it is not visible.
                if (!visible) {
                    _s.onVisibilityChanged(false);
                }

                currentScene = _s;
            }
        }
    }

    public final void keyPressed(int _k) {
        boolean found;
        int bit;

        // Scans entries 14 down to 0 and stops at the first match, so a key code listed twice maps
        // to the higher bit.
        for (found = false, bit = 14; bit >= 0; bit--) {
            if (_k == keyMap[bit]) {
                keyState |= 1 << bit;
                found = true;
                break;
            }
        }

        if (!found) {
                // diagonal keys set two direction bits
            if (_k == keyMap[15]) {
                // 5 sets bits 0 and 2, 9 bits 0 and 3, 6 bits 1 and 2, and 0xa bits 1 and 3.
                keyState |= 5;
            } else if (_k == keyMap[16]) {
                keyState |= 9;
            } else if (_k == keyMap[17]) {
                keyState |= 6;
            } else if (_k == keyMap[18]) {
                keyState |= 0xa;
            }
        }

        // Only presses are forwarded to the scene, and only while visible; releases are not.
        if (visible && currentScene != null) {
            currentScene.onKey(_k);
        }
    }

    public final void keyReleased(int _k) {
        boolean found;
        int bit;

        for (found = false, bit = 14; bit >= 0; bit--) {
            if (_k == keyMap[bit]) {
                keyState &= ~(1 << bit);
                found = true;
                break;
            }
        }

        if (!found) {
            if (_k == keyMap[15]) {
                // Releasing a diagonal clears both of its bits, even when a separate key holding
                // one of them is still down.
                keyState &= ~5;
            } else if (_k == keyMap[16]) {
                keyState &= ~9;
            } else if (_k == keyMap[17]) {
                keyState &= ~6;
            } else if (_k == keyMap[18]) {
                keyState &= ~0xa;
            }

        }
    }

    public final boolean isKeyDown(int _k) {
        // _k is a bit index 0..14, not a key code.
        return ((keyState & (1 << _k)) != 0);
    }

    public final void hideNotify() {
        visible = false;
        paused = true;

        if (currentScene != null) {
            currentScene.onVisibilityChanged(false);
        }
    }

    public final void showNotify() {
        visible = true;

        if (currentScene != null) {
            currentScene.onVisibilityChanged(true);
        } else {
            paused = false;
        }
    }

    /**
     * Returns null when the resource is missing or when creating the Player throws.
     */
    private Object loadPlayer(String _p, String _t) {
        Player player;
        InputStream stream;

        player = null;

        try {
            if ((stream = getClass().getResourceAsStream(_p)) != null) {
                player = Manager.createPlayer(stream, _t);
            }
        } catch (Exception _e_6) {
        }

        return player;
    }

    /**
     * Bit 1 of _f means loop forever (loop count -1); the player is prefetched and then started,
     * and any failure is ignored.
     */
    private static void startPlayer(Object _p, int _f) {
        if (_p == null) {
            return;
        }

        try {
            if ((_f & 1) != 0) {
                ((Player) _p).setLoopCount(-1);
            }

            ((Player) _p).prefetch();
            ((Player) _p).start();
        } catch (Exception _e_2) {
        }
    }

    private static void stopPlayer(Object _p) {
        if (_p != null) {
            try {
                ((Player) _p).stop();
            } catch (Exception _e_1) {
            }
        }
    }

    /**
     * Player handles travel as Object; these public wrappers forward to the private helpers.
     */
    public final Object openPlayer(String _p, String _t) {
        return loadPlayer(_p, _t);
    }

    public final void playPlayer(Object _p, int _f) {
        startPlayer(_p, _f);
    }

    public final void haltPlayer(Object _p) {
        stopPlayer(_p);
    }

    /**
     * Big-endian: 0x01020304 is written as the bytes 1, 2, 3, 4.
     */
    public static void writeInt(int _v, byte[] _b, int _offset) {
        _b[_offset + 0] = (byte) (_v >>> 24);
        _b[_offset + 1] = (byte) (_v >>> 16);
        _b[_offset + 2] = (byte) (_v >>> 8);
        _b[_offset + 3] = (byte) _v;
    }

    /**
     * Masking with 0xFF stops negative bytes from sign-extending, so byte -1 contributes 255.
     */
    public static int readInt(byte[] _b, int _offset) {
        return ((_b[_offset + 0] & 0xFF) << 24)
                | ((_b[_offset + 1] & 0xFF) << 16)
                | ((_b[_offset + 2] & 0xFF) << 8)
                | (_b[_offset + 3] & 0xFF);
    }

    /**
     * Record IDs start at 1, hence i + 1; the store is not created if missing, so that case ends
     * in the catch with records still null.
     */
    public static byte[][] readRecords(String _n) {
        byte[][] records;
        int count;
        RecordStore store;

        records = null;

        try {
            store = RecordStore.openRecordStore(_n, false);
            records = new byte[count = store.getNumRecords()][];

            for (int i = 0; i < count; i++) {
                records[i] = store.getRecord(i + 1);
            }

            store.closeRecordStore();
        } catch (Exception _e_2) {
        }

        return records;
    }

    /**
     * Creates the store if needed, overwrites IDs 1..n and appends any records beyond the current
     * count; records past _r.length stay untouched.
     */
    public static void writeRecords(String _n, byte[][] _r) {
        int i;
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(_n, true);

            for (i = 0; i < _r.length; i++) {
                if (store.getNumRecords() < i + 1) {
                    store.addRecord(_r[i], 0, _r[i].length);
                } else {
                    store.setRecord(i + 1, _r[i], 0, _r[i].length);
                }
            }

            store.closeRecordStore();
        } catch (Exception _e_3) {
        }
    }

    /**
     * Grows the result by each chunk read, for example reads of 1024, 1024 and 452 bytes give
     * arrays of 1024, 2048 and 2500; a missing or empty resource yields null.
     */
    public final byte[] loadResource(String _n) {
        InputStream stream;
        byte[] data, chunk, grown;
        int count, oldLength;

        data = null;

        if ((stream = getClass().getResourceAsStream(_n)) != null) {
            try {
                chunk = new byte[1024];

                while ((count = stream.read(chunk)) != -1) {
                    grown = new byte[(oldLength = (data != null ? data.length : 0)) + count];

                    if (data != null) {
                        System.arraycopy(data, 0, grown, 0, data.length);
                    }

                    System.arraycopy(chunk, 0, grown, oldLength, count);
                    data = grown;
                }

                stream.close();
            } catch (IOException _e_8) {
            }
        }

        return data;
    }

    /**
     * Returns null when createImage throws an IOException.
     */
    public static Image loadImage(String _n) {
        Image image;

        image = null;

        try {
            image = Image.createImage(_n);
        } catch (IOException _e_3) {
        }

        return image;
    }
}
