/*
 * Offers one static check of the device's network interfaces through java.net, with no Context
 * needed.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil
{
	/**
	 * Whether any network interface of the machine other than loopback is up. Loopback is always
	 * up, so it tells nothing about a connection.
	 */
	public static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// getNetworkInterfaces may return null when there are no interfaces, so the loop
			// guards against it.
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				// Any interface that is up counts, whether or not it can reach the internet.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// The interfaces cannot be read, so no connection is known.
		}

		return false;
	}
}
