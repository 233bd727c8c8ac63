/*
 * Stand-in for the AAC decoder library's handler of icy://host:port/path URLs, written from this
 * app's use: a plain socket GET that accepts the "ICY 200 OK" status line of SHOUTcast servers
 * (which Java's HTTP client refuses) as well as "HTTP/1.x 200".
 */
package com.spoledge.aacdecoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class IcyURLStreamHandler extends URLStreamHandler {
	@Override
	protected int getDefaultPort() {
		return 80;
	}

	@Override
	protected URLConnection openConnection(URL url) {
		return new IcyURLConnection(url);
	}

	private static class IcyURLConnection extends URLConnection {
		private final Map<String, String> headers = new HashMap<String, String>();
		private InputStream input;

		IcyURLConnection(URL url) {
			super(url);
		}

		@Override
		public synchronized void connect() throws IOException {
			if (connected)
				return;
			int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(url.getHost(), port), getConnectTimeout());
			socket.setSoTimeout(getReadTimeout());
			StringBuilder request = new StringBuilder("GET ")
					.append(url.getFile().isEmpty() ? "/" : url.getFile())
					.append(" HTTP/1.0\r\nHost: ").append(url.getHost()).append("\r\n");
			for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet())
				for (String value : property.getValue())
					request.append(property.getKey()).append(": ").append(value).append("\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(request.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			out.flush();

			input = new BufferedInputStream(socket.getInputStream());
			String status = readLine();
			if (!status.matches("(ICY|HTTP/1\\.[01]) 200( .*)?")) {
				socket.close();
				throw new IOException("Unexpected reply: " + status);
			}
			for (String line = readLine(); !line.isEmpty(); line = readLine()) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
			connected = true;
		}

		private String readLine() throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int c = input.read(); c != '\n'; c = input.read()) {
				if (c == -1)
					throw new IOException("Connection closed in the reply's header");
				if (c != '\r')
					line.write(c);
			}
			return new String(line.toByteArray(), StandardCharsets.UTF_8);
		}

		@Override
		public String getHeaderField(String name) {
			return name == null ? null : headers.get(name.toLowerCase(Locale.ROOT));
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return input;
		}
	}
}
