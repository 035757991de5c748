/*
 * Player-controlled flying character. update reads the canvas key bitmask to apply thrust, gravity
 * and sideways drift, moves the character and scrolls the TileMap, then checks lava and tile
 * collisions, which either collect pickups or kill. render draws the thruster flames and lean
 * frame, or the death animation. frameTimer counts down from 5, so gravity and drag act on every
 * fifth update while thrust and input act on every update. Expected order: construct, loadImages
 * before render or kill, resetGame for a new game, respawn before each life, then update and
 * render once per frame.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Lean states (state field):
// 0 - full left
// 2 - upright
// 4 - full right
// Sprite frames 5/6 are used when dying, 7..9 while blinking

public final class PlayerController {
    /**
     * The odd values 1 and 3 are in-between leans; input moves the state one step per update.
     */
    private byte state;

    private Sprite gordoSprite;
    private Sprite[] fireSprites;
    private byte[][] firePatternA =		// per state: {fire sprite index, x offset, y offset}
    {
            {1,-3,9}, {1,-6,9}, {0,-6,7}, {2,-9,5}, {2,-10,3},
    };
    private byte[][] firePatternB =		// per state: {fire sprite index, x offset, y offset}
    {
            {1,10,4}, {1,10,6}, {0,8,7}, {2,7,8}, {2,3,8},
    };
    public Sprite explosionSprite;
    /**
     * World coordinates, which render converts through level.toScreenX and toScreenY.
     */
    public int posX;
    public int posY;
    /**
     * Input keeps velX within -2..2 and thrust keeps velY at or above -3; kill can set velX to 2
     * or 3 either way.
     */
    public int velX;
    public int velY;
    public Box hitBox;
    public boolean thrusting;
    public boolean outOfBounds;
    /**
     * Ranges 0..128: thrust uses 1 per update, and a fuel pickup adds 50, capped at 128.
     */
    public short fuel;
    public int score;
    /**
     * kill takes a life; the 1up tile raises lives to at most 9, while the score bonus has no cap.
     */
    public int lives;
    public int killMode;		// 0 = collision, 1 = lava
    public boolean dying;
    public int nextExtraLifeScore;

    /**
     * Particles live in explosionParticles as 4 ints each. A call starts at most one new particle,
     * in the highest-index free slot, and advances and draws every active one.
     */
    private void drawExplosions(Graphics _g) {
        int slot, spawned;

            // spawn explosion
        for (slot = explosionParticles.length - 4, spawned = 0; slot >= 0; slot -= 4) {
            if (explosionParticles[slot] == 0) {
                if (spawned == 0) {
                    // A particle started here is drawn only from the next call on.
                    explosionParticles[slot] = 1;
                    explosionParticles[slot + 1] = 0;	// frame
                    explosionParticles[slot + 2] = posX + App.getRandom(-4, 4);
                    explosionParticles[slot + 3] = posY + App.getRandom(-4, 4);
                    spawned = 1;
                }
            } else {
                // The frame index is halved, so each smoke frame shows for two calls.
                smokeSprite.setFrame(explosionParticles[slot + 1]++ >> 1);
                smokeSprite.draw(level.toScreenX(explosionParticles[slot + 2]),
                        level.toScreenY(explosionParticles[slot + 3]), _g);

                // The slot is freed once the smoke sprite's current frame reaches its frame count.
                if (smokeSprite.currentFrame >= smokeSprite.frameCount) {
                    explosionParticles[slot] = 0;
                }
            }
        }
    }

    public PlayerController(TileMap _level) {
        level = _level;
        // posY + hitBox.bottom is what update compares with the lava height.
        hitBox = new Box((byte) -9, (byte) -8, (byte) 7, (byte) 5);
    }

    /**
     * An IOException skips the remaining loads, so later sprites stay null.
     */
    public final void loadImages() {
        try {
            gordoSprite = new Sprite(Image.createImage("/gordo_t.png"), 11, 10, 10, 0, 0);

            fireSprites = new Sprite[3];
            fireSprites[0] = new Sprite(Image.createImage("/fuego1_t.png"), 3, 0, 3, 0, 1);
            fireSprites[1] = new Sprite(Image.createImage("/fuego2_t.png"), 1, 1, 3, 0, 1);
            fireSprites[2] = new Sprite(Image.createImage("/fuego4_t.png"), 3, 1, 3, 0, 1);

            explosionSprite = new Sprite(Image.createImage("/explosion_t.png"), 12, 11, 4, -1, 1);
            smokeSprite = new Sprite(Image.createImage("/humo_p.png"), 5, 5, 4, -1, 1);
        }
        catch (IOException _e) {
        }
    }

    /**
     * render and kill use these sprites, so loadImages must run again before play resumes.
     */
    public final void releaseImages() {
        fireSprites = null;
        smokeSprite = null;
        explosionSprite = null;
        gordoSprite = null;
    }

    public final void resetGame() {
        // called at new game
        lives = 3;
        score = 0;
        // A life is awarded each time score reaches this value, which then rises by 5000.
        nextExtraLifeScore = 5000;
    }

    public final void respawn() {
            // spawn in the right place
        posX = level.startX;
        // Also clears every particle, snaps the camera without scrolling and restarts the
        // five-update timer.
        posY = level.startY;

        velY = 0;
        velX = 0;
        dying = false;
        thrusting = false;
        outOfBounds = false;
        fuel = 128;

        state = 2;		// upright
        for (int slot = explosionParticles.length - 4; slot >= 0; slot -= 4) {
            explosionParticles[slot] = 0;
        }

            // scroll to character position immediately
        level.scrollTo(posX, posY, false);

        // With 5, the first gravity or drag step comes on the fifth update.
        frameTimer = 5;
    }

    private void kill(int _mode) {
            // 0  - "hard kill" (collision)
            // 1  - "soft kill" (lava)
        if (dying) {
            // Guards against a second kill, and a second lost life, while the death animation
            // runs.
            return;
        }

        killMode = _mode;
        lives--;

        gordoSprite.setFrame(_mode == 0 ? 6 : 5);

        // A collision plays the explosion from its first frame; lava starts it at frameCount, past
        // its last frame.
        explosionSprite.setFrame(_mode == 0 ? 0 : explosionSprite.frameCount);
        smokeSprite.setFrame(0);

        dying = true;

        if (_mode == 0) {
            int direction;

            // Bounces away from the current horizontal motion: velX 2 gives direction -1 and velX
            // of -2 or -3. When still, App.getRandom(2) picks the side, with 0 turned into -1.
            if ((direction = -App.sgn(velX)) == 0) {
                if ((direction = App.getRandom(2)) == 0) {
                    direction--;
                }
            }

            velX = App.getRandom(2, 3) * direction;
            // Launches upward; the dying gravity then adds 2 every fifth update, up to 14.
            velY = -3;
        } else {
            velX = 0;
            velY = -3;
        }
    }

    public final void render(Graphics _g) {
        int screenX = level.toScreenX(posX);
        int screenY = level.toScreenY(posY);

        if (!dying) {
            byte[] pattern;

                // draw thruster flames
            if (thrusting) {
                // Each pattern row gives a fire sprite and an offset from the character for the
                // current lean.
                if ((pattern = firePatternA[state]) != null) {
                    fireSprites[pattern[0]].draw(screenX + pattern[1], screenY + pattern[2], _g);
                    fireSprites[pattern[0]].nextFrame();
                }
                if ((pattern = firePatternB[state]) != null) {
                    fireSprites[pattern[0]].draw(screenX + pattern[1], screenY + pattern[2], _g);
                    fireSprites[pattern[0]].nextFrame();
                }
            }

                // plot gordo
            if ((state & 1) == 0 && (App.game.frameCount & 1) != 0) {
                gordoSprite.setFrame(7 + (state >> 1));
            } else {
                gordoSprite.setFrame(state);
            }

            gordoSprite.draw(screenX, screenY, _g);
        } else {
            // The gordo frame was fixed by kill. Only a collision shows the explosion and, once it
            // has finished, the smoke particles.
            gordoSprite.draw(screenX, screenY, _g);
            if (killMode == 0) {
                if (explosionSprite.currentFrame < explosionSprite.frameCount) {
                    explosionSprite.draw(screenX, screenY, _g);
                    explosionSprite.nextFrame();
                } else {
                    drawExplosions(_g);
                }
            }
        }
    }

    public final void update() {
        int oldY;

            // save old Y
        oldY = posY;

            // update timer
        frameTimer--;

            // process thrust
        if (dying || fuel <= 0 || ((GameCanvas.instance.keyState & 0x111) == 0
                && !GameCanvas.instance.isKeyDown(12))) {

                // apply gravity
            if (!dying) {
                // Reached when dying, out of fuel, or with no thrust key held (mask 0x111 is bits
                // 0, 4 and 8, plus bit 12 through isKeyDown); gravity then adds speed only on
                // timer expiry.
                if (frameTimer == 0 && velY < 7) {
                    velY++;
                }
            } else {
                if (frameTimer == 0 && velY < 14) {
                    velY += 2;
                }
            }

            thrusting = false;
        } else {
                // apply thrust
            if (velY > -3) {
                velY--;
            }

                // consume fuel
            if (fuel > 0) {
                fuel--;
            }

            thrusting = true;
        }

        // Both the left and right blocks run on every update, so holding both keys cancels out:
        // velX and state step one way and then back.
        if (!dying) {
                // process horizontal input
            if ((GameCanvas.instance.keyState & App.KEY_L) != 0) {
                // From state 2, holding left gives 1 and then 0 on the next update; after release,
                // state climbs back to 2.
                if (velX > -2) {
                    velX--;
                }

                if (state > 0) {
                    state--;
                }
            } else {
                if (frameTimer == 0 && velX < 0) {
                    velX++;
                }

                if (state < 2) {
                    state++;
                }
            }

            if ((GameCanvas.instance.keyState & App.KEY_R) != 0) {
                if (velX < 2) {
                    velX++;
                }

                if (state < 4) {
                    state++;
                }
            } else {
                if (frameTimer == 0 && velX > 0) {
                    velX--;
                }

                if (state > 2) {
                    state--;
                }
            }
        }

        // Reset only after both the gravity and the drag checks have seen zero in this update.
        if (frameTimer == 0) {
            frameTimer = 5;
        }

        posX += velX;
        posY += velY;

        if (!dying) {
                // scroll to character position
            level.scrollTo(posX, posY, false);

                // process lava collision
            if (posY + hitBox.bottom > level.lavaHeight) {
                // Lava ends the update here, skipping the tile and top-edge checks.
                kill(1);
                return;
            }

                // process tile collisions
            int tileIndex;
            // A result of -2 kills outright, -1 means nothing to handle, and any other value is an
            // index into tileData; only one tile is handled per update.
            if ((tileIndex = level.findCollision((short) posX, (short) posY, hitBox)) != -2) {
                if (tileIndex != -1) {
                    // Tile centre in world pixels with 24-pixel tiles: index 25 with 10 columns
                    // gives column 5 and row 2, that is (132, 60).
                    int colX = (tileIndex % level.mapCols) * 24 + 12;
                    int colY = (tileIndex / level.mapCols) * 24 + 12;
                    switch (level.tileData[tileIndex]) {
                        case 52:
                        {
                            fuel += 50;
                            if (fuel > 128) {
                                fuel = 128;
                            }

                            // Replaced with tile 3, which the harmless cases below ignore, so the
                            // pickup is taken only once.
                            level.tileData[tileIndex] = 3;
                            break;
                        }

                        case 54:
                        {
                            if (lives < 9) {
                                lives++;
                            }

                            level.tileData[tileIndex] = 3;

                            App.game.addMessage(colX, colY, "1up", 15, 1);
                            break;
                        }

                        case 53:
                        {
                            score += 25;
                            // A score of 4990 rising to 5015 grants a life and moves the threshold
                            // to 10000.
                            if (score >= nextExtraLifeScore) {
                                lives++;
                                nextExtraLifeScore += 5000;
                            }
                            level.tileData[tileIndex] = 3;
                            level.collected++;
                            App.game.addMessage(colX, colY, "+25", 15, 1);
                            break;
                        }

                        // These tile values are passable, and every other value kills by
                        // collision.
                        case 3:
                        case 51:
                        case 57:
                        {
                            break;
                        }

                        default:
                        {
                            kill(0);
                            break;
                        }
                    }
                }
            } else {
                kill(0);
            }

                // block leaving through the top until enough gifts are collected
            if (App.game.bonus == false
                    && posY <= 12
                    && level.collected < App.game.requiredGifts) {
                // Outside bonus mode, the character is held at y 12 until enough gifts are
                // collected.
                posY = 12;
                velY = 0;

                // oldY is the Y before this update's move. The notice is posted only on the update
                // the player first reaches the limit, not on every update spent pressing against
                // it.
                if (oldY > 12) {
                    int halfHeight;

                    // The two messages are placed half a font height above and below the camera
                    // point.
                    halfHeight = App.font.getHeight() >> 1;

                    App.game.addMessage(level.camX, level.camY - halfHeight,
                            App.texts[8], 10, 1);
                    App.game.addMessage(level.camX, level.camY + halfHeight,
                            Integer.toString(App.game.requiredGifts) + App.texts[9], 10, 1);
                }
            }

            // Reachable only when the top is open (bonus mode or enough gifts), since the clamp
            // keeps posY at 12 otherwise; only respawn clears the flag.
            if (posY < 12) {
                outOfBounds = true;
            }
        }
    }

        // explosion - gordo smoke
    public Sprite smokeSprite;
    /**
     * Eight particles of 4 ints each.
     */
    public int[] explosionParticles = new int[4 * 8];	// per particle: 0=active flag; 1=frame; 2=X; 3=Y;
    private TileMap level;
    /**
     * Counts down each update; at 0, gravity and drag apply and it resets to 5.
     */
    private int frameTimer;
}
