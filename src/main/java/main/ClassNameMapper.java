package main;

import java.util.Hashtable;

public final class ClassNameMapper {
	// MIDP classes and the classes that replace them in the patched program
	private static final Hashtable packageMapping = new Hashtable(3);

	/**
	 * Takes internal names with '/' separators. Returns null for classes that are not replaced.
	 */
	public static String mapClassName(String className) {
		return (String) packageMapping.get(className);
	}

	static {
		packageMapping.put("javax/microedition/midlet/MIDlet", "javaz/microedition/midlet/MIDlet");
		packageMapping.put("javax/microedition/lcdui/Canvas", "javaz/microedition/lcdui/Canvas");
		packageMapping.put("javax/microedition/lcdui/Display", "javaz/microedition/lcdui/Display");
	}
}
