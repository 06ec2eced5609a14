package main;

/**
 * Holds constants shared by the patcher classes; it has no instance state.
 */
public final class Config {
	// Computed from the site name string at runtime (evaluates to 0)
	public static final int magic = "2x.example".charAt(1) - 2 * "2x.example".charAt(0) - 2 * "2x.example".length();
}
