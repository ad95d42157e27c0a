package com.altenor.bluecard;

/**
 * Array conversions for the reader calls.
 */
public class ArrayConverter {
	/** A char copy of the ints (low 16 bits each); writes to the copy never reach the ints. */
	public static char[] toCharArray(int[] values)
	{
		char[] chars = new char[values.length];
		for (int i = 0; i < values.length; i++)
			chars[i] = (char) values[i];
		return chars;
	}
}
