package com.dorrevex.utils;

import com.dorrevex.internals.cx;

public class DeviceManager {

	/**
	 * Provide a custom host for the Arrownock back-end server.
	 * 
	 * @param host
	 *            the host to use
	 */
	public static void setHost(String host) {
		// Stored statically without validation; null or blank values are accepted.
		cx.a = host;
	}
}
