/*
 * String helpers for blank testing and for normalising a MAC address into colon-separated
 * uppercase pairs.
 */
package com.weldenor.gdserver.util;

public class Utils {
	
	public static boolean isBlank(String text){
		// Whitespace-only text counts as blank.
		return text == null || text.trim().isEmpty();
	}
	
	public static String formatMacAddress(String mac) {
		if (Utils.isBlank(mac)) {
			return null;
		}
		// Strips colons and dashes, so 00-1a-2b-3c-4d-5e becomes 001a2b3c4d5e and is returned as
		// 00:1A:2B:3C:4D:5E. Any other length after stripping gives null.
		mac = mac.replaceAll("[:-]", "");
		if (mac.length() != 12) {
			return null;
		}
		StringBuilder formattedMac = new StringBuilder();
		formattedMac.append(mac.substring(0, 2)).append(":");
		formattedMac.append(mac.substring(2, 4)).append(":");
		formattedMac.append(mac.substring(4, 6)).append(":");
		formattedMac.append(mac.substring(6, 8)).append(":");
		formattedMac.append(mac.substring(8, 10)).append(":");
		formattedMac.append(mac.substring(10, 12));
		return formattedMac.toString().toUpperCase();
	}
}
