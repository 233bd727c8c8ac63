/*
 * Stand-in for the AAC decoder library's MultiPlayer, written from this app's calls. It plays a
 * stream on a thread of its own: it opens the URL asking for ICY metadata, reports the stream's
 * icy-* headers and, every icy-metaint bytes, the fields of the metadata block (StreamTitle,
 * StreamUrl). Decoding and sound output are the device's part and are not rebuilt: the audio bytes
 * are read and dropped.
 */
package com.spoledge.aacdecoder;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public class MultiPlayer {
	private static final String[] HEADERS = {"icy-name", "icy-description", "icy-genre", "icy-url"};

	private final PlayerCallback callback;
	private volatile boolean stopped;
	private volatile InputStream input;

	public MultiPlayer(PlayerCallback callback) {
		this.callback = callback;
	}

	public void playAsync(final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				play(url);
			}
		}, "MultiPlayer").start();
	}

	public void stop() {
		stopped = true;
		close();
	}

	private void close() {
		try {
			if (input != null)
				input.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void play(String url) {
		try {
			URLConnection connection = new URL(url).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			input = connection.getInputStream();
			if (stopped) {
				close();
				return;
			}
			callback.playerStarted();
			for (String header : HEADERS) {
				String value = connection.getHeaderField(header);
				if (value != null)
					callback.playerMetadata(header, value);
			}
			int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
			DataInputStream in = new DataInputStream(input);
			byte[] audio = new byte[metaint > 0 ? metaint : 4096];
			while (!stopped) {
				if (metaint == 0) {
					if (in.read(audio) == -1)
						break;
					continue;
				}
				in.readFully(audio);
				byte[] metadata = new byte[in.readUnsignedByte() * 16];
				in.readFully(metadata);
				reportMetadata(new String(metadata, StandardCharsets.UTF_8).trim());
			}
		} catch (EOFException e) {
			// the stream ended
		} catch (Exception e) {
			if (!stopped) {
				close();
				callback.playerException(e);
				return;
			}
		}
		close();
		callback.playerStopped(0);
	}

	/**
	 * A block reads like StreamTitle='Artist - Song';StreamUrl='';, its zero-byte padding trimmed by the caller.
	 */
	private void reportMetadata(String block) {
		for (String field : block.split("';")) {
			int eq = field.indexOf("='");
			if (eq > 0)
				callback.playerMetadata(field.substring(0, eq), field.substring(eq + 2));
		}
	}
}
