package main;

/**
 * Receives the progress of a patch: 1 when it starts, 2 for each step, 4 when a phase ends (an
 * error, the end of unzipping, or the end of the whole patch).
 */
public interface ProgressListener {
	void onEvent(byte type, String message);
}
