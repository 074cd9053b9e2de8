package com.valsano.perfectplayer.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

/**
 * Downloads content of the web page
 * which address was passed as parameter
 *
 */
public class PageDownloader {
	
	/**
	 * Downloads web page using urlStr address and returns it in form of String
	 */
	public static String downloadPage(String urlStr, String encoding)
			throws IOException {
		// Uses 8000 ms for both the connect and the read timeout.
		return downloadPage(urlStr, encoding, 8000, 8000);
	}

	/** Downloads web page using urlStr address and returns it in form of String 
	 * @throws IOException */

	public static String downloadPage(String urlStr, String encoding,
			int connectTimeout, int readTimeout) throws IOException {

		BufferedReader in = null;
		String pageText = "";
		try {
			URL url = new URL(urlStr);
			URLConnection urlConn = url.openConnection();

			// setting timeout values
			urlConn.setConnectTimeout(connectTimeout);
			urlConn.setReadTimeout(readTimeout);

			// some sites won't work without fake User-Agent
			urlConn.setRequestProperty("User-Agent",
					"Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
			
			// With a null encoding the platform default charset decodes the page; otherwise an
			// unknown name makes Charset.forName throw before anything is read.
			if ( encoding == null ) {

				in = new BufferedReader(new InputStreamReader(
						urlConn.getInputStream()));
				
			} else {
				
				in = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream(), Charset.forName(encoding)));
				
			}
			
			String line;

			// readLine strips line terminators, so the returned text has all lines joined with no
			// separators between them.
			while ((line = in.readLine()) != null) {
				pageText += line;
			}

			return pageText;

		} finally {
			// Closing the reader also closes the connection's input stream; an exception from
			// close replaces any pending one.
			if (in != null) {
				in.close();
			}
		}
	}
}
