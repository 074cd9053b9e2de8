/*
 * Starts a local HTTP server for the whole class and checks PageDownloader against it: decoding
 * with a named charset plus dropping line breaks, the User-Agent it sends, a 404, a read that
 * outlasts the timeouts, and an unknown charset name. The handlers run on the server's threads and
 * pass the received header back through a shared static field.
 */
package com.valsano.perfectplayer.plugin;

import static org.junit.Assert.assertEquals;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Downloads pages from a local web server
 *
 */
public class PageDownloaderTest {

	private static HttpServer server;
	private static String base;
	/**
	 * Written on a server thread and read on the test thread, hence volatile.
	 */
	private static volatile String userAgent;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; the real port is read back after start to build
		// the base URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor keeps the two-second slow handler from holding up requests from other
		// tests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/page", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			// The body is encoded in windows-1251 and mixes CRLF and LF breaks, so the test can
			// check both the decoding and that every break is removed.
			byte[] body = "Привет,\r\nмир\n!\n".getBytes(Charset.forName("windows-1251"));
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/slow", exchange -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Length -1 sends the status with no body, and only after the sleep.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		// Stopping the server does not shut down an executor that was set on it, so the pool is
		// shut down separately.
		server.stop(0);
		((ExecutorService) server.getExecutor()).shutdownNow();
	}

	@Test
	public void downloadsPageDecodedAndJoined() throws Exception {
		assertEquals("Привет,мир!", PageDownloader.downloadPage(base + "/page", "windows-1251"));
		assertEquals("Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0", userAgent);
	}

	/**
	 * No context is registered for this path, so the server answers 404, which the downloader is
	 * expected to surface as FileNotFoundException.
	 */
	@Test(expected = FileNotFoundException.class)
	public void missingPageThrows() throws Exception {
		PageDownloader.downloadPage(base + "/missing", null);
	}

	@Test(expected = SocketTimeoutException.class)
	public void slowServerTimesOut() throws Exception {
		// The handler sleeps 2000 ms, longer than either of the two timeouts passed here.
		PageDownloader.downloadPage(base + "/slow", null, 1000, 200);
	}

	@Test(expected = UnsupportedCharsetException.class)
	public void unknownCharsetIsRefused() throws Exception {
		PageDownloader.downloadPage(base + "/page", "no-such-charset");
	}
}
