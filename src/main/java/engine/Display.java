package engine;

/**
 * Stand-in for the display mode scripts set (a number, meaning unknown): it is kept, and the
 * display is left as it is.
 */
public final class Display {
	private static int mode;

	public static void setMode(int mode) {
		Display.mode = mode;
	}
}
