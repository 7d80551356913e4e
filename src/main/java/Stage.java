import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * What the two fighters of a match say. Each character's words are a UTF-8 file name + ".txt" in
 * the folder, a line each as key=value: speech (the opponent screen), fight and peace (its lines of
 * the talk before a fight), attack (its three attack phrases) and exit (its last words).
 */
public final class Stage {
	public int lineIndex;
	private final String folder;
	/** The words of slot 1, the player, and slot 2, the opponent. */
	private final Vector[] words;
	private final Vector lines;
	private final StringBuffer sides;
	private boolean finale;

	public Stage(final String folder) {
		this.folder = folder;
		this.words = new Vector[3];
		this.lines = new Vector();
		this.sides = new StringBuffer();
	}

	/**
	 * Effects shows the lines with the font, so the stage needs neither the font nor a spot.
	 */
	public final void init(final TextRenderer font, final int x, final int y) {
		this.lineIndex = 0;
	}

	public final void loadFighter(final String name, final int slot) {
		this.words[slot] = read(this.folder, name);
	}

	/**
	 * A new match has no talk yet; the words of its fighters come from loadFighter.
	 */
	public final void setMatch(final String left, final String right) {
		this.lineIndex = 0;
		this.lines.removeAllElements();
		this.sides.setLength(0);
	}

	/**
	 * Mode 0: the talk before a fight, the fighters' fight lines (turn 0) or peace lines (turn 1)
	 * in turn, the player first. Mode 1: the player's attack phrases, then its last words. Mode 2:
	 * the opponent's, or after reset() everyone's last words in the order of
	 * GameCanvas.characterNames.
	 */
	public final void setMode(final int mode, final int turn) {
		this.lines.removeAllElements();
		this.sides.setLength(0);
		if (mode == 0) {
			final String key = turn == 0 ? "fight" : "peace";
			final Vector left = values(this.words[1], key);
			final Vector right = values(this.words[2], key);
			for (int i = 0; i < left.size() || i < right.size(); ++i) {
				this.add(left, i, 'L');
				this.add(right, i, 'R');
			}
			return;
		}
		final char side = mode == 1 ? 'L' : 'R';
		if (mode == 2 && this.finale) {
			for (int i = 0; i < GameCanvas.characterNames.length; ++i) {
				this.add(values(read(this.folder, GameCanvas.characterNames[i]), "exit"), 0, side);
			}
			return;
		}
		final Vector attacks = values(this.words[mode], "attack");
		for (int i = 0; i < attacks.size(); ++i) {
			this.add(attacks, i, side);
		}
		this.add(values(this.words[mode], "exit"), 0, side);
	}

	public final String currentLine() {
		return this.line(this.lineIndex);
	}

	public final String line(final int i) {
		return (String) this.lines.elementAt(i);
	}

	/**
	 * 'L' or 'R': who says line i.
	 */
	public final char sideOf(final int i) {
		return this.sides.charAt(i);
	}

	public final void next() {
		++this.lineIndex;
	}

	/**
	 * True at the last line.
	 */
	public final boolean isDone() {
		return this.lineIndex >= this.lines.size() - 1;
	}

	/**
	 * Before the final scene: from now on mode 2 holds everyone's last words.
	 */
	public final void reset() {
		this.lineIndex = 0;
		this.finale = true;
	}

	private void add(final Vector from, final int i, final char side) {
		if (i < from.size()) {
			this.lines.addElement(from.elementAt(i));
			this.sides.append(side);
		}
	}

	/**
	 * The lines of a character's words file; a missing file gives none.
	 */
	static Vector read(final String folder, final String name) {
		final Vector result = new Vector();
		final InputStream in = Stage.class.getResourceAsStream(new StringBuffer().append(folder).append(name)
				.append(".txt").toString());
		if (in == null) {
			return result;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int b = in.read(); b >= 0; b = in.read()) {
				bytes.write(b);
			}
			in.close();
			final String text = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < text.length()) {
				int end = text.indexOf('\n', start);
				if (end < 0) {
					end = text.length();
				}
				result.addElement(text.substring(start, end).trim());
				start = end + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The values of the lines key=value with that key, in their order.
	 */
	static Vector values(final Vector lines, final String key) {
		final Vector result = new Vector();
		final String prefix = new StringBuffer().append(key).append('=').toString();
		for (int i = 0; lines != null && i < lines.size(); ++i) {
			final String line = (String) lines.elementAt(i);
			if (line.startsWith(prefix)) {
				result.addElement(line.substring(prefix.length()));
			}
		}
		return result;
	}
}
