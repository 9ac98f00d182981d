/*
 * Holds one shared vibration pattern of two 500L timing values.
 */
package com.valbelix.xueba.common;

public class Vibration {
	
	public final static long[] vibratePattern = new long[] {500L, 500L};

}
