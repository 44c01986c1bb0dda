/*
 * Holds one process-wide boolean switch, false until code sets it.
 */
package com.solrodex.sgp;

public class GlobalFlags {
	public static boolean enabled = false;
}
