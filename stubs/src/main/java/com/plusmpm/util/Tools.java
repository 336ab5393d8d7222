// Stand-in for the host program's utilities (the host can't be had here).
package com.plusmpm.util;

public class Tools {
	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
