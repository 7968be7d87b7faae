package com.brararex.sholawatremik.sabyanremktahutempe;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class NetworkUtil
{
	/**
	 * Whether any network interface of the machine is up. The loopback interface counts, as a
	 * server on this machine is reached through it; with no interface up nothing can be fetched.
	 */
	public static boolean isConnected()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces != null && interfaces.hasMoreElements())
			{
				if (interfaces.nextElement().isUp())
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
