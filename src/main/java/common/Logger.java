/*
 * Prints a message to standard output prefixed with the runtime as [HH:MM:SS], the hour wrapping
 * at 24.
 */
package common;

public final class Logger {
	
	public static void log(String str) {
		int ms = Toolkit.getRunTime();
		int hour = (ms / (1000 * 60 * 60)) % 24;
		int minute = (ms / (1000 * 60)) % 60;
		int second = (ms / 1000) % 60;

		System.out.println(String.format("[%02d:%02d:%02d] %s", hour, minute, second, str));
	}
}
