/*
 * Tells whether any non-loopback network interface is up by walking java.net's interface list; it
 * does not check that a remote host is reachable.
 */
package com.lanlavik.tembangkenangan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class ConnectivityChecker {
	private ConnectivityChecker() {
	}
	/**
	 * True when a network interface other than loopback is up.
	 */
	public static boolean isOnline() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when the device has no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface network = interfaces.nextElement();
				if (network.isUp() && !network.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// no interfaces to ask: offline
		}
		return false;
	}
}
