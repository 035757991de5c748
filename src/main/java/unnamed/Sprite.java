package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation cut from a vertical strip of equal frames. The anchor is the point of the frame
 * that draw places at x,y. Past the last frame it loops back to loopFrame, or with loopFrame -1
 * stays at frameCount, where nothing is drawn.
 */
public final class Sprite {
    private Image image;
    private int anchorX;
    private int anchorY;
    private int frameHeight;
    private int loopFrame;
    private int frameDelay;
    private int delayCounter;
    public byte frameCount;
    public int currentFrame;

    public Sprite(Image _image, int _anchorX, int _anchorY, int _frameCount, int _loopFrame, int _frameDelay) {
        image = _image;
        anchorX = _anchorX;
        anchorY = _anchorY;
        frameCount = (byte) _frameCount;
        // Integer division gives each frame's height: a 12-pixel strip of 3 frames gives 4-pixel
        // frames.
        frameHeight = _image.getHeight() / _frameCount;
        loopFrame = _loopFrame;
        frameDelay = _frameDelay;
    }

    public final void setFrame(int _frame) {
        currentFrame = _frame;
    }

    public final void nextFrame() {
        // Advances once every frameDelay calls. A sprite parked at frameCount never advances again
        // until setFrame moves it.
        if (++delayCounter < frameDelay || currentFrame >= frameCount) {
            return;
        }

        delayCounter = 0;

        // With loopFrame -1 it stays at frameCount, and draw then paints nothing.
        if (++currentFrame >= frameCount && loopFrame >= 0) {
            currentFrame = loopFrame;
        }
    }

    public final void draw(int _x, int _y, Graphics _g) {
        int cx, cy, cw, ch;

        if (currentFrame >= frameCount) {
            return;
        }

        // The clip is saved because clipRect only narrows it, so it must be put back afterwards.
        cx = _g.getClipX();
        cy = _g.getClipY();
        cw = _g.getClipWidth();
        ch = _g.getClipHeight();
        _x -= anchorX;
        _y -= anchorY;
        _g.clipRect(_x, _y, image.getWidth(), frameHeight);
        // Shifting the strip up by currentFrame frames puts that frame inside the clip. Frame 2 of
        // 4-pixel frames is drawn 8 pixels higher.
        _g.drawImage(image, _x, _y - currentFrame * frameHeight, 0);
        _g.setClip(cx, cy, cw, ch);
    }
}
