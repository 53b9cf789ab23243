/**
 * Holds the game's canvas.
 */
public final class f {
	/**
	 * The game's canvas, or null when there is none.
	 */
	public static h a_3;
}
