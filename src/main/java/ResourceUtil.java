import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pictures from the resource packs, the random generator and the characters' display names. A pack
 * is a big-endian int count, then for each picture an int length and that many bytes of PNG.
 */
public final class ResourceUtil {
	private static Random generator = new Random();
	private static String[] names = new String[0];
	private static String[] labels = new String[0];

	private ResourceUtil() {
	}

	/**
	 * Seeds the generator from the clock.
	 */
	public static void init() {
		generator = new Random(System.currentTimeMillis());
	}

	/**
	 * A number from 0 to n - 1.
	 */
	public static int random(final int n) {
		return generator.nextInt(n);
	}

	public static Image loadImage(final String pack, final int index) {
		final Image[] images = read(pack, index, 1);
		return images == null ? null : images[0];
	}

	/**
	 * The first count pictures of a pack, or all of them for -1.
	 */
	public static Image[] loadImages(final String pack, final int count) {
		return read(pack, 0, count);
	}

	/**
	 * count pictures from picture first on, or all the rest for -1. A missing or broken pack is
	 * printed and gives null.
	 */
	private static Image[] read(final String pack, final int first, final int count) {
		final InputStream in = ResourceUtil.class.getResourceAsStream(pack);
		if (in == null) {
			System.out.println(new StringBuffer().append("no pack: ").append(pack).toString());
			return null;
		}
		final DataInputStream data = new DataInputStream(in);
		try {
			int total = data.readInt() - first;
			if (count >= 0 && count < total) {
				total = count;
			}
			for (int i = 0; i < first; ++i) {
				data.skipBytes(data.readInt());
			}
			final Image[] images = new Image[total];
			for (int i = 0; i < total; ++i) {
				final byte[] bytes = new byte[data.readInt()];
				data.readFully(bytes);
				images[i] = Image.createImage(bytes, 0, bytes.length);
			}
			return images;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				data.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Draws the whole image with a Sprite transform, such as Sprite.TRANS_MIRROR.
	 */
	public static void drawImage(final Graphics g, final Image img, final int x, final int y, final int anchor,
			final int transform) {
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	/**
	 * Keeps each character's display name: its description lines joined by spaces, cut to
	 * maxLength characters.
	 */
	public static void loadCharacters(final String[] characterNames, final String[][] descriptions,
			final int maxLength) {
		names = characterNames;
		labels = new String[characterNames.length];
		for (int i = 0; i < characterNames.length; ++i) {
			final StringBuffer label = new StringBuffer();
			for (int j = 0; j < descriptions[i].length; ++j) {
				if (j > 0) {
					label.append(' ');
				}
				label.append(descriptions[i][j]);
			}
			labels[i] = label.length() > maxLength ? label.toString().substring(0, maxLength) : label.toString();
		}
	}

	/**
	 * The display name kept for a character, or null when none was kept.
	 */
	static String label(final String name) {
		for (int i = 0; i < names.length; ++i) {
			if (names[i].equals(name)) {
				return labels[i];
			}
		}
		return null;
	}
}
