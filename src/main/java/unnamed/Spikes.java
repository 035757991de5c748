/*
 * Manages up to 15 falling spikes held in parallel arrays: an x,y pair in positions and a delay
 * per spike. Each spike shakes for 20 updates, then falls 5 pixels per update and is removed once
 * it is below the view. collides tests a box against every spike using one shared hit box.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spikes {
    private TileMap map;
    public Image spikeImage;
    private Box hitBox;
    public short count;
    public short[] positions;
    public byte[] delays;

    public Spikes(TileMap myMap) {
        map = myMap;
        try {
            spikeImage = Image.createImage("/pincho.png");
        } catch (IOException e) {
        }
        hitBox = new Box((byte) 2, (byte) 1, (byte) 8, (byte) 24);
        positions = new short[15 << 1];
        delays = new byte[15];
        count = 0;
    }

    public final void addSpike(short startX, short startY) {
        // Spikes beyond the 15th are ignored.
        if (count < 15) {
            positions[count << 1] = startX;
            positions[(count << 1) + 1] = startY;
            delays[count] = 20;
            ++count;
        }
    }

    public final void update() {
        int idx = count - 1;
        while (idx >= 0) {
            if (delays[idx] > 0) {
                --delays[idx];
            } else if (map.toScreenY(positions[(idx << 1) + 1] += 5) > map.viewHeight) {
                // Shifting the later pairs and their delays down removes the spike. Walking from
                // the end means this never skips a spike still to be updated.
                for (int i = idx << 1; i < count - 1 << 1; ++i) {
                    positions[i] = positions[i + 2];
                }
                System.arraycopy(delays, idx + 1, delays, idx, count - 1 - idx);
                --count;
            }
            --idx;
        }
    }

    public final boolean collides(short box2X, short box2Y, Box hitBox2) {
        int i = 0, imax = count << 1;
        while (i < imax) {
            if (TileMap.boxesOverlap(box2X, box2Y, hitBox2,
                                     positions[i], positions[i + 1], hitBox)) {
                return true;
            }
            i += 2;
        }
        return false;
    }

    public final void paint(Graphics g) {
        int i = 0, imax = count << 1;
        while (i < imax) {
            // While waiting, a spike jitters randomly by 0 or 1 pixel horizontally.
            int offset = delays[i >> 1] != 0 ? App.rand.nextInt() & 1 : 0;
            g.drawImage(spikeImage, map.toScreenX(positions[i] + offset), map.toScreenY(positions[i + 1]),
                    0);
            i += 2;
        }
    }
}
