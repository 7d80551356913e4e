import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A character: its frames, its place and pose on screen, its health and blows, the opponent's
 * answer to each attack and the player's combo.
 */
public final class Fighter {
	public static final int BASE_HEALTH = 200;
	public static final int BASE_POWER = 20;
	public static final int STAND_X = 10;
	public static final int STAND_Y = 50;
	/** Calls of fight() that an attack and a combo last; the blow lands halfway. */
	private static final int ATTACK_TICKS = 8;
	private static final int COMBO_TICKS = 12;
	/** A combo lands this many blows at once. */
	private static final int COMBO_FACTOR = 6;
	public final String name;
	public String speech;
	public boolean flipped;
	public boolean visible;
	public int posX;
	public int posY;
	public int stateCounter;
	// pose ids, numbered in declaration order; each is also the pose's frame in the pack
	public final int standState;
	public final int attackState;
	public final int comboState;
	public final int deathState;
	public int state;
	public int health;
	public int maxHealth;
	public int attackIndex;
	public boolean comboReady;
	public String comboCode;
	public int exitIndex;
	private Image[] frames;
	private int x;
	private int y;
	private int power;
	private int tick;
	private int blows;
	private boolean attackEnded;
	private boolean aiActive;
	private boolean paused;
	private long animStart;

	public Fighter(final String name) {
		this.name = name;
		this.speech = "";
		this.comboCode = "";
		this.visible = true;
		this.standState = this.stateCounter++;
		this.attackState = this.stateCounter++;
		this.comboState = this.stateCounter++;
		this.deathState = this.stateCounter++;
		this.state = this.standState;
		this.health = BASE_HEALTH;
		this.maxHealth = BASE_HEALTH;
		this.power = BASE_POWER;
		this.aiActive = true;
		// the number of its last words among everyone's in the final scene
		for (int i = 0; i < GameCanvas.characterNames.length; ++i) {
			if (GameCanvas.characterNames[i].equals(name)) {
				this.exitIndex = i;
			}
		}
	}

	/**
	 * The frames from the pack path + ".res", all of them for -1, and the character's speech.
	 */
	public final void load(final String path, final int count) {
		this.frames = ResourceUtil.loadImages(new StringBuffer().append(path).append(".res").toString(), count);
		final Vector speeches = Stage.values(Stage.read("/res/", this.name), "speech");
		if (speeches.size() > 0) {
			this.speech = (String) speeches.elementAt(0);
		}
	}

	/**
	 * A fighter a name with its stand frame, for the character screen.
	 */
	public static Fighter[] loadAll(final String[] names, final String dir) {
		final Fighter[] fighters = new Fighter[names.length];
		for (int i = 0; i < names.length; ++i) {
			fighters[i] = new Fighter(names[i]);
			fighters[i].load(new StringBuffer().append(dir).append(names[i]).toString(), 1);
		}
		return fighters;
	}

	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
	}

	public final void draw(final Graphics g, final int alignX, final int alignY) {
		this.drawAt(g, this.x, this.y, alignX, alignY);
	}

	/**
	 * Draws the pose's frame, or the stand frame when fewer were loaded, moved by the stand
	 * offsets away from the centre and up. A flipped fighter faces right: it is mirrored, and so
	 * is its horizontal alignment. Standing, it bobs 2 px unless paused.
	 */
	public final void drawAt(final Graphics g, final int x, final int y, final int alignX, final int alignY) {
		if (!this.visible || this.frames == null) {
			return;
		}
		final Image frame = this.frames[this.state < this.frames.length ? this.state : 0];
		final int side = this.flipped ? -1 : 1;
		final int anchorX = this.flipped ? 2 - alignX : alignX;
		int top = y - this.posY - alignY * frame.getHeight() / 2;
		if (this.state == this.standState && !this.paused) {
			top -= (int) ((System.currentTimeMillis() - this.animStart) / 300L % 2L) * 2;
		}
		ResourceUtil.drawImage(g, frame, x + side * this.posX - anchorX * frame.getWidth() / 2, top,
				Graphics.TOP | Graphics.LEFT, this.flipped ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
	}

	/**
	 * Both fighters of a fight.
	 */
	public static void drawPair(final Fighter left, final Fighter right, final Graphics g, final int alignX,
			final int alignY) {
		left.draw(g, alignX, alignY);
		right.draw(g, alignX, alignY);
	}

	public final void resetAnimation() {
		this.animStart = System.currentTimeMillis();
	}

	/**
	 * The current pose starts again from its first frame.
	 */
	public final void resetFrame() {
		this.tick = 0;
	}

	/**
	 * An attack also picks which of the three attacks it is.
	 */
	public final void setState(final int state) {
		this.state = state;
		this.tick = 0;
		if (state == this.attackState) {
			this.attackIndex = ResourceUtil.random(3);
		}
	}

	public final void setHealth(final int health) {
		this.health = health;
		this.maxHealth = health;
	}

	public final void setPower(final int power) {
		this.power = power;
	}

	public final void setAiActive(final boolean active) {
		this.aiActive = active;
	}

	public final void setPaused(final boolean paused) {
		this.paused = paused;
	}

	/**
	 * Moves the pose on by one frame. An attack or combo lands on other once, halfway, and the
	 * pose returns to stand at its end. Returns 2 while other's health is 0; with ai, 1 when this
	 * fighter, standing, answers the attack that other has just ended; else 0. A dead fighter does
	 * nothing.
	 */
	public final int fight(final Fighter other, final boolean ai, final SoundPlayer sound, final boolean soundOn) {
		this.attackEnded = false;
		if (this.health == 0) {
			return 0;
		}
		if (this.state == this.attackState || this.state == this.comboState) {
			final boolean combo = this.state == this.comboState;
			final int length = combo ? COMBO_TICKS : ATTACK_TICKS;
			++this.tick;
			if (this.tick == length / 2) {
				other.health = Math.max(0, other.health - (combo ? this.power * COMBO_FACTOR : this.power));
				if (soundOn) {
					sound.play();
				}
				if (combo) {
					this.blows = 0;
					this.comboReady = false;
				} else if (++this.blows >= 2) {
					this.comboReady = true;
				}
			}
			if (this.tick >= length) {
				this.setState(this.standState);
				this.attackEnded = true;
			}
		}
		if (other.health == 0) {
			return 2;
		}
		if (ai && this.aiActive && other.attackEnded && this.state == this.standState) {
			this.setState(this.attackState);
			return 1;
		}
		return 0;
	}

	/**
	 * Gives f a new combo code of that length and starts its count of blows again.
	 */
	public static void prepare(final int length, final Fighter f) {
		f.comboCode = randomCode(length, null);
		f.blows = 0;
		f.comboReady = false;
	}

	/**
	 * length random characters of digits, which null makes "123".
	 */
	public static String randomCode(final int length, final String digits) {
		final String from = digits == null ? "123" : digits;
		final StringBuffer code = new StringBuffer();
		for (int i = 0; i < length; ++i) {
			code.append(from.charAt(ResourceUtil.random(from.length())));
		}
		return code.toString();
	}

	/**
	 * The character's display name, else fallback, which null makes the name itself.
	 */
	public static String label(final String name, final String fallback) {
		final String label = ResourceUtil.label(name);
		if (label != null) {
			return label;
		}
		return fallback == null ? name : fallback;
	}
}
