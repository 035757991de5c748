/*
 * Shows one scrolling text page, chosen by kind: help, a score summary, the ending, help before
 * play, or about. The screen manager calls isReady to load the lines, set the scroll limits and
 * centre each line; update then scrolls and switches scene; render draws the visible lines between
 * two rain layers; onExit drops the arrays.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * A simple text screen.
 */
public final class TextScreen extends BaseScreen {

	/**
	 * Selects both the content and the scroll rules applied in isReady, update and render.
	 */
	public byte kind;

	public String[] lines;

	public short[] lineX;

	/**
	 * scrollY is the y of the first line, clamped to [minScroll, maxScroll] on each update.
	 */
	public int scrollY, maxScroll, minScroll, scrollSpeed;

	public TextScreen() {
	}

	@Override
	public final boolean isReady() {
		GameCanvas.instance.keyState = 0;
		System.gc();
		final int screenWidth = GameCanvas.instance.getWidth(), screenHeight = GameCanvas.instance.getHeight();
		switch (kind) {
			case 0:
			case 3:
				lines = App.loadLines(App.getTextFileName("help"), App.font, screenWidth - 5);
				break;
			case 1:
				lines = new String[] { App.texts[3], "" + App.game.player.score, App.texts[4], "" + App.game.bestScore };
				break;
			case 2:
				lines = App.loadLines(App.getTextFileName("ending"), App.font, screenWidth - 5);
				break;
			case 4:
				lines = App.loadLines(App.getTextFileName("about"), App.font, screenWidth - 5);
				break;
		}
		final int h = App.font.getHeight() * lines.length;
		switch (kind) {
			case 0:
				scrollY = 0;
				maxScroll = 0;
				scrollSpeed = 0;
				minScroll = -Math.max(0, h - screenHeight);
				break;
			case 1:
				scrollY = 0;
				// Centres the block and keeps it still: with screenHeight 200 and h 60, both
				// limits are 70.
				maxScroll = ((screenHeight - h) >> 1);
				minScroll = maxScroll;
				scrollSpeed = 0;
				break;
			case 2:
				scrollY = screenHeight;
				maxScroll = scrollY;
				// The ending scrolls 30 px past its last line before the check in update returns
				// to the main menu.
				minScroll = -h - 30;
				scrollSpeed = -1;
				break;
			case 3:
			case 4:
				scrollY = screenHeight;
				maxScroll = scrollY;
				if (h > screenHeight) {
					minScroll = -Math.max(0, h - screenHeight);
				} else {
					// Short text stops centred: height 200 and h 80 stop at 60.
					minScroll = (screenHeight - h) >> 1;
				}
				scrollSpeed = -1;
				break;
		}
		/* Calculate the x position of each line. */
		lineX = new short[lines.length];
		for (int i = 0; i < lines.length; ++i) {
			lineX[i] = (short) ((screenWidth - App.font.stringWidth(lines[i])) >> 1);
		}
		return true;
	}

	@Override
	public final void onExit() {
		lineX = null;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = null;
		}
		lines = null;
	}

	@Override
	public final void activate() {
		super.activate();
	}

	@Override
	public final void deactivate() {
		super.deactivate();
	}

	@Override
	public final void onVisibilityChanged(final boolean active) {
		GameCanvas.instance.paused = !active;
	}

	@Override
	public final void update() {
		// Any key meeting the 0x7011 mask, which takes in the KEY_OK and KEY_CANCEL bits, leaves
		// at once; kind 3 goes on to the game.
		if ((GameCanvas.instance.keyState & 0x7011) != 0) {
			if (kind == 3) {
				GameCanvas.instance.setScene(App.game);
			} else {
				GameCanvas.instance.setScene(App.mainMenu);
			}
			return;
		}

		
		if (kind == 0) {
			// The held key changes the speed by one per frame up to ±5; with no key held it decays
			// by one back to zero.
			if ((GameCanvas.instance.isKeyDown(8))) {
				if (scrollSpeed < 5) {
					++scrollSpeed;
				}
			} else {
				if ((GameCanvas.instance.isKeyDown(9))) {
					if (scrollSpeed > -5) {
						--scrollSpeed;
					}
				} else {
					/* No key held: slow down. */
					if (scrollSpeed < 0) {
						++scrollSpeed;
					}
					if (scrollSpeed > 0) {
						--scrollSpeed;
					}
				}
			}
		}

		scrollY += scrollSpeed;

		/* Check limits. */
		if (scrollY > maxScroll) {
			scrollY = maxScroll;
		}
		if (scrollY < minScroll) {
			scrollY = minScroll;
		}

		if (kind == 2 && scrollY <= minScroll) {
			GameCanvas.instance.setScene(App.mainMenu);
		}
	}

	@Override
	public final void render(final Graphics g) {
		App.drawBackground(g);
		App.drawRain(g, App.layerBack);

		g.setFont(App.font);
		final int h = App.font.getHeight();
		int i = -scrollY / h;
		int last = (GameCanvas.instance.getHeight() - scrollY) / h;
		if (i < 0) {
			i = 0;
		}
		if (last >= lines.length) {
			last = lines.length - 1;
		}

		final int sx = 2;
		for (int y = scrollY + i * h; i <= last; ++i, y += h) {
			// A black copy 2 px down and right acts as a drop shadow under the coloured text.
			g.setColor(0);
			g.drawString(lines[i], lineX[i] + sx, y + sx, 0);

			g.setColor(App.TEXT_COLOR);
			g.drawString(lines[i], lineX[i], y, 0);
		}
		App.drawRain(g, App.layerFront);
	}

}
