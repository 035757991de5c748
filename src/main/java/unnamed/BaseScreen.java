/*
 * Abstract base for canvas screens: subclasses supply update, render and a readiness check, while
 * the active flag starts false and is toggled by activate and deactivate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen {
    public boolean active;

    public void onExit() {}

    public void activate() {
        active = true;
    }

    public void deactivate() {
        active = false;
    }

    public void onVisibilityChanged(boolean _v) {}

    public void onKey(int _keyid) {}

    public abstract void update();

    public abstract boolean isReady();

    public abstract void render(Graphics _g);

    public BaseScreen() {
        super();

        active = false;
    }
}
