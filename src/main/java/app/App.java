package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MenuScreen;
import unnamed.TextScreen;

public class App extends MIDlet {

	/**
	 * Key flags.
	 */
	public static final int
		KEY_U = 0x0101,// Up
		KEY_D = 0x0202,// Down
		KEY_L = 0x0404,// Left
		KEY_R = 0x0808,// Right
		KEY_FIRE = 0x1010,// Fire
		KEY_OK = 0x3010,
		KEY_CANCEL = 0x4000;

	public static MenuScreen mainMenu;

	public static TextScreen textScreen;
	public static GameScreen game;

	/**
	 * General colors.
	 */
	public static int TEXT_COLOR = 0xFFCC00;

	public static Font font;

	/**
	 * Random number generator.
	 */
	public static Random rand = new Random(System.currentTimeMillis());

	/**
	 * Text strings.
	 */
	public static String texts[];

	public static boolean firstTimeRun = true;

	/**
	 * Returns the text file name for the current language.
	 */
	public static final String getTextFileName(final String name) {
		return new StringBuffer().append('/').append(name).append('_').append(LANG_ID[langID]).append(".txt").toString();
	}

	/**
	 * Get a random number in [0, max).
	 */
	public static int getRandom(final int max) {
		// Masking the sign bit keeps the value non-negative, so the remainder stays in [0, max);
		// max must be positive.
		return (rand.nextInt() & 0x7FFFFFFF) % max;
	}

	/**
	 * Get a random number in [min, max].
	 */
	public static int getRandom(final int min, final int max) {
		// Same sign-bit mask; for getRandom(-1, 1) the range size is 3, giving -1, 0 or 1.
		return min + (rand.nextInt() & 0x7FFFFFFF) % (max - min + 1);
	}

	/**
	 * Returns -1 if x<0, 0 if x=0 and 1 if x>0.
	 * 
	 * @return The sign of x.
	 */
	public static int sgn(int x) {
		return x < 0 ? -1 : (x > 0 ? 1 : 0);
	}

	/**
	 * Returns x if it is in range [min, max] or min if x<min or max if x>max.
	 * 
	 * @param min If min > max, their values will be swapped.
	 */
	public static int limit(int x, int min, int max) {
		// Swaps min and max by sums, without a temporary; a sum past the int range wraps but the
		// swap still comes out right.
		if (min > max) {
			max += min;
			min = max - min;
			max = max - min;
		}
		if (x < min) {
			x = min;
		}
		if (x > max) {
			x = max;
		}
		return x;
	}

	/*
	 * Graphics.
	 */

	public static int offsetX = 0, offsetY = 0;
	public static Image background;

	public static void clearBackground() {
		background = null;
	}

	public static void drawBackground(final Graphics g) {
		if (background == null) {
			try {
				background = Image.createImage("/fondo.png");
			} catch (final IOException e) {

			}
		}
		// Rounds each offset down to a multiple of 64 and subtracts, so drawing starts at or left
		// of zero; offsetX 70 gives dx = 64 - 70 = -6.
		final int dx = (offsetX & (~63)) - offsetX, dy = (offsetY & (~63)) - offsetY, maxx = GameCanvas.instance.getWidth(), maxy = GameCanvas.instance.getHeight();
		for (int y = dy; y < maxy; y += tileSize) {
			for (int x = dx; x < maxx; x += tileSize) {
				g.drawImage(background, x, y, 0);
			}
		}
		// Moving the offsets on every call scrolls the pattern one pixel right and up per frame.
		offsetX++;
		offsetY--;
	}

	/**
	 * Rain.
	 */

	public static int dropCount;
	public static short[] rainData;
	public static Image[] dropImages = { Image.createImage(1, 1), Image.createImage(2, 2), Image.createImage(3, 3) };

	public static int layerBack = 1, layerFront = 2;

	public static void drawRain(final Graphics g, final int layer) {
		if (rainData == null) {
			/* Create the rain data. */
			dropCount = (GameCanvas.instance.getWidth() * GameCanvas.instance.getHeight()) * 100 / 36000;
			// Four shorts per drop, so the array length is dropCount times 4.
			rainData = new short[dropCount << 2];
		}
		int index = 0, count = dropCount;
		while (count != 0) {
			/* Each drop takes four shorts: size, x, y and one unused slot. */
			if (layer != layerBack) {
				// A size of 0 marks a free slot; the size is also the fall speed in pixels per
				// frame.
				if (rainData[index] != 0) {
					// Update rain.
					rainData[index + 1] += App.getRandom(-1, 1);
					if ((rainData[index + 2] += rainData[index]) > GameCanvas.instance.getHeight()) {
						rainData[index] = 0;
					}
				} else if (App.getRandom(50) == 0) {
					rainData[index] = (short) App.getRandom(1, 3);
					rainData[index + 1] = (short) App.getRandom(GameCanvas.instance.getWidth());
					rainData[index + 2] = 0;
				}
				// Drops are moved only in the front pass, which draws drops of size 2 and 3; the
				// back pass draws size 1 without moving it.
				if (rainData[index] >= layer) {
					g.drawImage(dropImages[rainData[index] - 1], rainData[index + 1], rainData[index + 2],
							0);
				}
			} else {
				if (rainData[index] == layer) {
					g.drawImage(dropImages[rainData[index] - 1], rainData[index + 1], rainData[index + 2],
							0);
				}
			}

			--count;
			index += 4;
		}
	}

	/**
	 * Multi language support.
	 */
	public static final int
		/* Language IDs. */		
		LANG_ES = 0, LANG_EN = 1, LANG_IT = 5;
	public static int langID = LANG_ES;

	public static final String[] LANG_NAMES = {"Español", "English", "Française",
	    "Deutsch", "Portuguese", "Italiano"};
	
	public static final String[] LANG_ID = { "es", "en", "fr", "de", "pt", "it" };

	/* Background. */
	public static int tileSize = 64;

	/**
	 * Music.
	 */
	public static boolean hasMusic = false;
	public static boolean bSound = true;

	public static final String MUSIC_TITLE = "/title.mid", MUSIC_GAME = "/game.mid";

	public static Object music = null;
	private static String currentMusic = null;

	public static final void playMusic(final String midi, final int loop) {
		// Compares string references, so a constant such as MUSIC_GAME is not restarted while it
		// is already playing.
		if (hasMusic && bSound && midi != currentMusic) {
			stopMusic();
			currentMusic = midi;
			music = GameCanvas.instance.openPlayer(midi, "audio/midi");
			GameCanvas.instance.playPlayer(music, loop);
		}
	}

	public static final void stopMusic() {
		if (music != null) {
			// Clearing the name lets the same track start again after a stop.
			currentMusic = null;
			GameCanvas.instance.haltPlayer(music);
			music = null;
		}
	}

	/**
	 * Constructs a new <code>App</code> instance.
	 */
	public App() {
	}

	public void startApp() throws MIDletStateChangeException {
		System.gc();
		if (GameCanvas.instance == null) {
			GameCanvas.init(this);

			mainMenu = new MenuScreen();
			game = new GameScreen();
			textScreen = new TextScreen();

			/* Load the resources if necessary. */
			final InputStream in = getClass().getResourceAsStream("/c");
			try {
				// Each byte of resource "/c" decides whether one screen loads its resources; '0'
				// skips it, in the order menu, game, help.
				if (in.read() != '0') {
					mainMenu.activate();
				}
				if (in.read() != '0') {
					game.activate();
				}
				if (in.read() != '0') {
					textScreen.activate();
				}
				in.close();
			} catch (final Exception e) {
			}

			// Music is turned on only when the title MIDI is present.
			final InputStream title = getClass().getResourceAsStream(MUSIC_TITLE);
			if (title != null) {
				hasMusic = true;
				try {
					title.close();
				} catch (final IOException e) {
				}
			}

			/* Init some values. */

			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

			/* Load text strings. */
			texts = App.loadLines(App.getTextFileName("texts"), null, 0);

			GameCanvas.instance.setScene(mainMenu);
		}
	}// startApp

	public void pauseApp() {
	}// pauseApp

	public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		GameCanvas.instance.requestStop(false);
		try {
			// Waits for the game thread to finish after asking it to stop, so it is not left
			// running after exit.
			if (GameCanvas.instance.thread.isAlive()) {
				GameCanvas.instance.thread.join();
			}
		} catch (final Exception e) {
		}
	}// destroyApp

	/**
	 * Load a sequence of images (animation) from an image file.
	 * 
	 * @param width    Frame width.
	 * @param height   Frame height.
	 */
	public static Image[] loadFrames(final String filename, final int width, final int height) {
		Image img, image[] = null;
		try {
			img = Image.createImage(filename);
			// Frames are cut left to right, then top to bottom; a 64x32 image with 16x16 frames
			// gives 8 frames.
			image = new Image[(img.getWidth() / width) * (img.getHeight() / height)];

			int x, y, index = 0;
			for (y = 0; y < img.getHeight(); y += height) {
				for (x = 0; x < img.getWidth(); x += width, index++) {
					image[index] = Image.createImage(width, height);
					image[index].getGraphics().drawImage(img, -x, -y, 0);
				}
			}
		} catch (final Exception e) {

		}
		return image;
	}

	/**
	 * Load lines of text from a resource file.
	 * 
	 * @param width Maximum line width in pixels, or 0 to split only at newlines.
	 */
	public static String[] loadLines(final String name, final Font font, final int width) {
		InputStream stream;
		DataInputStream in;
		final Vector vec = new Vector();
		int cw, lastSpace, w, x, readByte, n;
		boolean unicode, readNewChar;
		char c, buffer[];
		String[] lines = null;

		buffer = new char[256];
		/* Load the file. */
		lastSpace = w = x = 0;
		unicode = false;
		try {
			if ((stream = GameCanvas.instance.getClass().getResourceAsStream(name)) != null) {
				in = new DataInputStream(stream);
				c = ' ';
				try {
					/* Read header to detect if file is Unicode. */
					if ((readByte = (in.readByte() & 0xFF)) == 0xFE) {
						/* This is a Unicode file. */
						in.readByte();
						unicode = true;
						c = in.readChar();
					} else {
						c = (char) readByte;
					}
				} catch (final Exception e) {
				}

				
				try {
					for (;;) {
						buffer[w] = c;
						readNewChar = true;
						/* Update the last position where a space was found. */
						if (c == ' ' || c == '\n') {
							/* Remember the space position. */
							lastSpace = w;
						}

						/*
						 * Check if the char fits in the line.. if it does not, we use the last cached
						 * space to cut the line.
						 */						
						cw=(width!=0?font.charWidth(c):0);
						// With width 0 each char has width 0, so lines break only at newlines.
						if (c == '\n' || x+ cw > width)
						{
							/* No more space! split. */
							// A line with no space breaks before the char that does not fit.
							if (lastSpace == 0 && buffer[0] != ' ') {
								lastSpace = w;
							}
							vec.addElement(new String(buffer, 0, lastSpace));

							// The chars after the break point move to the front of the buffer, and
							// their width becomes the new line width.
							if (width != 0 && lastSpace < w) {
								x = 0;
								n = 0;
								for (++lastSpace; lastSpace < w; ++n, ++lastSpace) {
									buffer[n] = buffer[lastSpace];
									x += font.charWidth(buffer[n]);
								}
								w = n;
							} else {
								// Nothing follows the break point, so the next line starts empty.
								x = w = 0;
							}
							lastSpace = 0;

							/* Only a newline is consumed; a wrapped char is placed again on the next line. */
							readNewChar = c == '\n';
						} else {
							++w;
							x += cw;
						}

						if (readNewChar) {
							c = unicode ? in.readChar() : (char) (in.readByte() & 0xFF);
						}
					}
				} catch (final EOFException e) {
					/* Add last line of buffer. */
					vec.addElement(new String(buffer, 0, w));
					lines = new String[vec.size()];
					vec.copyInto(lines);
				} catch (final IOException e) {
				}

				try {
					in.close();
				} catch (final IOException e) {
				}
			}
		} finally {
			// Only the vector is cleared; the array already copied out stays.
			vec.removeAllElements();
		}

		return lines;
	}
};
