package engine;

/**
 * Stand-in for the device options scripts set (two numbers, meaning unknown): they are kept, and
 * no device feature is driven.
 */
public final class Device {
	private static int option, value;

	public static void configure(int option, int value) {
		Device.option = option;
		Device.value = value;
	}
}
