import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's font: text drawn with the phone's own font, either straight on the screen or into
 * images, one image a line, each filled with the colour it is drawn over.
 */
public final class TextRenderer {
	/** Pixels a wrapped line may take. */
	public int wrapWidth;
	/** Draws the letters of rendered images with a shadow. */
	public boolean shadow;
	private final Font font;

	/**
	 * The pack that would hold a bitmap font; the phone's own font is used instead.
	 */
	public TextRenderer(final String pack) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		this.wrapWidth = 240;
	}

	/**
	 * One image a line. With wrap, the text is broken at spaces so that each line fits wrapWidth.
	 */
	public final Image[] renderText(final String text, final int color, final boolean wrap) {
		if (!wrap) {
			return this.render(new String[] { text }, color, this.shadow);
		}
		final Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			final String word = text.substring(start, end);
			final String joined = line.length() == 0 ? word : new StringBuffer().append(line).append(' ')
					.append(word).toString();
			if (line.length() > 0 && this.width(joined) > this.wrapWidth) {
				lines.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		lines.addElement(line);
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return this.render(result, color, this.shadow);
	}

	public final Image[] renderLines(final String[] lines, final int color) {
		return this.render(lines, color, this.shadow);
	}

	public final Image[] renderShadowLines(final String[] lines, final int color) {
		return this.render(lines, color, true);
	}

	/**
	 * Draws the text straight on g. alignX and alignY are 0 for left/top and 1 for centre; light
	 * draws white letters with a black shadow, else black letters.
	 */
	public final void drawText(final Graphics g, final String text, final int x, final int y, final int alignX,
			final int alignY, final boolean light) {
		g.setFont(this.font);
		final int left = x - alignX * this.font.stringWidth(text) / 2;
		final int top = y - alignY * this.font.getHeight() / 2;
		if (light) {
			this.drawLetters(g, text, left, top, 16777215, true);
		} else {
			this.drawLetters(g, text, left, top, 0, false);
		}
	}

	/**
	 * The lines centred on x, from y down, in white with a shadow.
	 */
	public final void drawLines(final Graphics g, final int x, final int y, final String[] lines) {
		for (int i = 0; i < lines.length; ++i) {
			this.drawText(g, lines[i], x, y + i * this.font.getHeight(), 1, 0, true);
		}
	}

	/**
	 * The combo code centred on x and y, its first typed.length() digits in yellow.
	 */
	public final void drawTyped(final Graphics g, final int x, final int y, final String code, final String typed) {
		final int done = Math.min(typed.length(), code.length());
		g.setFont(this.font);
		final int left = x - this.font.stringWidth(code) / 2;
		final int top = y - this.font.getHeight() / 2;
		this.drawLetters(g, code.substring(0, done), left, top, 16776960, true);
		this.drawLetters(g, code.substring(done), left + this.font.stringWidth(code.substring(0, done)), top,
				16777215, true);
	}

	/**
	 * Lines on images filled with color; the letters are black on a light fill and white on a dark
	 * one.
	 */
	private Image[] render(final String[] lines, final int color, final boolean withShadow) {
		final int fill = color & 16777215;
		final boolean light = ((fill >> 16 & 255) * 3 + (fill >> 8 & 255) * 6 + (fill & 255)) / 10 > 127;
		final Image[] images = new Image[lines.length];
		for (int i = 0; i < lines.length; ++i) {
			final Image image = Image.createImage(this.width(lines[i]), this.font.getHeight() + 1);
			final Graphics g = image.getGraphics();
			g.setColor(fill);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setFont(this.font);
			this.drawLetters(g, lines[i], 0, 0, light ? 0 : 16777215, withShadow);
			images[i] = image;
		}
		return images;
	}

	/**
	 * A line's image width: its letters and their shadow.
	 */
	private int width(final String line) {
		return this.font.stringWidth(line) + 1;
	}

	/**
	 * Letters with their top-left at x, y; the shadow falls one pixel right and down in grey.
	 */
	private void drawLetters(final Graphics g, final String text, final int x, final int y, final int color,
			final boolean withShadow) {
		if (withShadow) {
			g.setColor(8421504);
			g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(color);
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
