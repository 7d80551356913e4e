import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One line of talk in a speech bubble at the top of the screen, over the fighter of side 'L' or
 * 'R'. The bubble slides in by dir pixels a frame; a looping bubble slides in again and again.
 */
public final class Effects {
	private static final int WIDTH = 120;
	private static final int TOP = 26;
	private static final int SLIDE = 8;
	public boolean looping;
	private final int screenWidth;
	private final HitArea area;
	private final HitArea point;
	private Image tail;
	private Image mark;
	private Image[] lines;
	private char side;
	private int dir;
	private int slide;

	/**
	 * The screen's size; a bubble stays within its width.
	 */
	public Effects(final int width, final int height) {
		this.screenWidth = width;
		this.area = new HitArea();
		this.point = new HitArea();
		this.point.width = 1;
		this.point.height = 1;
	}

	/**
	 * The bubble's tail and its "press 5" mark, pictures first and first + 1 of the pack.
	 */
	public final void load(final String pack, final int first) {
		this.tail = ResourceUtil.loadImage(pack, first);
		this.mark = ResourceUtil.loadImage(pack, first + 1);
	}

	public final void start(final String line, final TextRenderer font, final char side, final int dir) {
		final int wrapWidth = font.wrapWidth;
		font.wrapWidth = WIDTH - 10;
		this.lines = font.renderText(line, -1, true);
		font.wrapWidth = wrapWidth;
		int textWidth = 0;
		for (int i = 0; i < this.lines.length; ++i) {
			textWidth = Math.max(textWidth, this.lines[i].getWidth());
		}
		this.area.width = textWidth + 10;
		this.area.height = this.lines.length * this.lines[0].getHeight() + 10;
		this.side = side;
		this.dir = dir;
		this.slide = SLIDE;
		this.looping = false;
	}

	/**
	 * Draws the bubble, with the "press 5 to go on" mark when goOn is set.
	 */
	public final void draw(final Graphics g, final boolean goOn) {
		if (this.lines == null) {
			return;
		}
		this.area.x = this.side == 'L' ? 4 : this.screenWidth - this.area.width - 4;
		this.area.y = TOP - this.dir * this.slide;
		if (this.slide > 0) {
			--this.slide;
		} else if (this.looping) {
			this.slide = SLIDE;
		}
		g.setColor(16777215);
		g.fillRoundRect(this.area.x, this.area.y, this.area.width, this.area.height, 8, 8);
		g.setColor(0);
		g.drawRoundRect(this.area.x, this.area.y, this.area.width, this.area.height, 8, 8);
		for (int i = 0; i < this.lines.length; ++i) {
			g.drawImage(this.lines[i], this.area.x + 5, this.area.y + 5 + i * this.lines[0].getHeight(), 0);
		}
		final int bottom = this.area.y + this.area.height;
		if (this.side == 'L') {
			g.drawImage(this.tail, this.area.x + 16, bottom, 0);
		} else {
			ResourceUtil.drawImage(g, this.tail, this.area.x + this.area.width - 16 - this.tail.getWidth(), bottom, 0,
					Sprite.TRANS_MIRROR);
		}
		if (goOn) {
			g.drawImage(this.mark, this.area.x + this.area.width - 9, bottom - 9, 0);
		}
	}

	/**
	 * True when x, y lies inside the bubble as last drawn.
	 */
	public final boolean hitAt(final int x, final int y) {
		this.point.x = x;
		this.point.y = y;
		return this.area.intersects(this.point);
	}
}
