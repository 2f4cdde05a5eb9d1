package com.torsaria.audioconverter;

public final class NumberParser {
	
	/**
	 * Reads a whole number from a form field; text that is no number gives 0.
	 */
	public static int parse(String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
