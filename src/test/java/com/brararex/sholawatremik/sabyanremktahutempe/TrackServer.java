/*
 * Serves fixed HTTP responses from a loopback server on a port the system picks. The constructor
 * starts the server, url builds addresses from that port, and close opens the gate before stopping
 * so that no slow handler stays blocked. Each request records its Accept header, then the path
 * decides between a 404, a small HTML page and the fixed track.
 */
package com.brararex.sholawatremik.sabyanremktahutempe;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own track server on loopback. Paths under /missing answer 404, paths ending in .html
 * answer a web page, and every other path answers TRACK as audio/mpeg; tracks under /slow/ send
 * their first 1000 bytes, then wait for the gate.
 */
final class TrackServer
{
	static final byte[] TRACK = new byte[20000];

	static
	{
		// Each byte holds its index modulo 256, so a client can check both the order and the
		// completeness of a download.
		for (int i = 0; i < TRACK.length; i++)
		{
			TRACK[i] = (byte)i;
		}
	}

	final CountDownLatch gate = new CountDownLatch(1);
	/** The Accept header of the last request. */
	volatile String accept;
	private final HttpServer server;

	TrackServer() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::serve);
		server.start();
	}

	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void close()
	{
		gate.countDown();
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException
	{
		accept = exchange.getRequestHeaders().getFirst("Accept");
		String path = exchange.getRequestURI().getPath();
		if (path.startsWith("/missing"))
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else if (path.endsWith(".html"))
		{
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html></html>".getBytes());
		}
		else
		{
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, TRACK.length);
			OutputStream body = exchange.getResponseBody();
			int first = path.startsWith("/slow/") ? 1000 : 0;
			body.write(TRACK, 0, first);
			body.flush();
			try
			{
				// With first at 0 the wait lasts zero seconds, so ordinary tracks are sent whole;
				// slow tracks stall up to 10 seconds after 1000 bytes unless the gate opens.
				gate.await(first > 0 ? 10 : 0, TimeUnit.SECONDS);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			body.write(TRACK, first, TRACK.length - first);
		}
		exchange.close();
	}
}
