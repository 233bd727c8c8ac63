package ru.cynonia.radio;

import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A local ICY server on the loopback, at the port of the station's links (the tests' hosts file
 * points their host here). Each request gets an "ICY 200 OK" stream with icy-name and, every 16
 * audio bytes, a StreamTitle block, for playMillis or, with 0, until the player leaves.
 */
class IcyServer implements Closeable {
	static final String TITLE = "Исполнитель — Песня";

	final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
	private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
	private final ServerSocket server = new ServerSocket();
	private final long playMillis;

	IcyServer(long playMillis) throws IOException {
		this.playMillis = playMillis;
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000));
		new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					clients.add(client);
					new Thread(() -> serve(client)).start();
				}
			} catch (IOException closed) {
			}
		}).start();
	}

	private void serve(Socket client) {
		try (Socket socket = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
			StringBuilder request = new StringBuilder();
			for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
				request.append(line).append('\n');
			requests.add(request.toString());
			OutputStream out = socket.getOutputStream();
			out.write("ICY 200 OK\r\nicy-name: Test\r\nicy-metaint: 16\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			byte[] meta = ("StreamTitle='" + TITLE + "';").getBytes(StandardCharsets.UTF_8);
			byte[] block = new byte[16 + 1 + (meta.length + 15) / 16 * 16];
			block[16] = (byte) ((meta.length + 15) / 16);
			System.arraycopy(meta, 0, block, 17, meta.length);
			long end = System.currentTimeMillis() + playMillis;
			while (playMillis == 0 || System.currentTimeMillis() < end) {
				out.write(block);
				out.flush();
				Thread.sleep(50);
			}
		} catch (IOException | InterruptedException leftOrClosed) {
		}
	}

	/** Runs the main looper until the condition holds, for five seconds at most. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(condition.getAsBoolean());
	}

	@Override
	public void close() throws IOException {
		server.close();
		for (Socket client : clients)
			client.close();
	}
}
