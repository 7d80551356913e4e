/**
 * A rectangle on the 240x320 logical screen, used for the pointer and the areas it can tap.
 */
public final class HitArea {
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * True when the two rectangles overlap.
	 */
	public final boolean intersects(final HitArea other) {
		return this.x < other.x + other.width && other.x < this.x + this.width && this.y < other.y + other.height
				&& other.y < this.y + this.height;
	}
}
