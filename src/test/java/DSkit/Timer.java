package DSkit;

/**
 * A part of the test game in a package whose name begins with DS.
 */
public class Timer {
	public long start = System.currentTimeMillis();
}
