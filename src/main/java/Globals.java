/**
 * Holds the game's canvas.
 */
public final class Globals {
	/**
	 * The game's canvas, or null when there is none.
	 */
	public static GameCanvas canvas;
}
