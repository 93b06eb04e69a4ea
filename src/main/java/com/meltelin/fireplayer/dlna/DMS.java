/*
 * The constructor binds a server socket on a free port at DLNAManager.getHostAddress and starts
 * the accept loop. GetURLFromPath builds URLs on that address and port, and serve maps each
 * requested path back onto mRoot. When binding fails, mServer stays null and GetURLFromPath always
 * returns null. Every response is followed by closing the connection.
 */
package com.meltelin.fireplayer.dlna;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Digital media server: serves the files under its root over HTTP, so that a renderer can fetch a
 * local video. It listens on the DLNA host address (see DLNAManager); one thread accepts and each
 * request is answered on a thread of its own, with a byte range when the renderer asks for one.
 */
public class DMS {
	private static final String TAG = "DMS";
	private final File mRoot;
	private final String mFriendlyName;
	private ServerSocket mServer;

	public DMS(String root, String friendlyName) {
		mRoot = new File(root);
		mFriendlyName = friendlyName;
		try {
			// Port 0 lets the system pick a free port, which GetURLFromPath reads back; 50 is the
			// backlog.
			mServer = new ServerSocket(0, 50, DLNAManager.getHostAddress());
			Thread t = new Thread(this::accept, "DMS");
			t.setDaemon(true);
			t.start();
		} catch (IOException e) {
			Log.e(TAG, "cannot listen: " + e);
		}
	}

	/** The URL of a file under the root, or null when the file is not under it or the server is down. */
	public String GetURLFromPath(String path) {
		String root = mRoot.getAbsolutePath();
		// The trailing slash keeps a sibling such as /sdcard/Movies2 from matching the root
		// /sdcard/Movies.
		if (!root.endsWith("/")) root += "/";
		if (mServer == null || !path.startsWith(root)) {
			return null;
		}
		StringBuilder url = new StringBuilder("http://")
				.append(mServer.getInetAddress().getHostAddress()).append(':').append(mServer.getLocalPort());
		try {
			for (String segment : path.substring(root.length()).split("/")) {
				if (!segment.isEmpty()) {
					// Each segment is encoded on its own, so the slashes stay. URLEncoder writes a
					// space as +, which becomes %20 for a path, e.g. "My Film.mp4" becomes
					// My%20Film.mp4.
					url.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	private void accept() {
		while (true) {
			final Socket socket;
			try {
				socket = mServer.accept();
			} catch (IOException e) {
				Log.e(TAG, "stopped: " + e);
				return;
			}
			// One thread per request, so a long transfer does not hold up other requests.
			new Thread(() -> serve(socket), "DMS-request").start();
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
			// Only the request line and the headers are read. request[0] is the method and
			// request[1] the target; a malformed request line throws and is only logged.
			String[] request = readLine(in).split(" ");
			String range = null;
			// Headers are read up to the empty line, or to end of stream, which also reads as
			// empty. Only Range is kept.
			for (String line; !(line = readLine(in)).isEmpty();) {
				if (line.toLowerCase(Locale.US).startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			// The query string is dropped and the path is decoded, reversing the encoding in
			// GetURLFromPath.
			String path = URLDecoder.decode(request[1].split("\\?")[0], "UTF-8");
			File file = new File(mRoot, path);
			if (!file.isFile()) {
				out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				return;
			}
			long length = file.length(), start = 0, end = length - 1;
			if (range != null && range.startsWith("bytes=")) {
				// Only the first range is honoured. For a 1000-byte file, bytes=100- gives
				// 100..999, bytes=100-199 gives 100..199 and bytes=-200 gives 800..999. An end
				// past the file is cut to the last byte, and a non-numeric value throws and is
				// logged.
				String[] r = range.substring(6).split(",")[0].trim().split("-", -1);
				if (r[0].isEmpty()) {
					start = Math.max(0, length - Long.parseLong(r[1]));
				} else {
					start = Long.parseLong(r[0]);
					if (!r[1].isEmpty()) end = Math.min(end, Long.parseLong(r[1]));
				}
				// A start at or past the end of the file gets 416 with the full length.
				if (start > end) {
					out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
					return;
				}
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			// Any Range header gives 206 with Content-Range. Content-Length is always the span
			// sent, and an empty file gives 0.
			out.write(("HTTP/1.1 " + (range != null ? "206 Partial Content" : "200 OK")
					+ "\r\nContent-Type: " + (type != null ? type : "application/octet-stream")
					+ "\r\nContent-Length: " + (end - start + 1)
					+ (range != null ? "\r\nContent-Range: bytes " + start + "-" + end + "/" + length : "")
					+ "\r\nAccept-Ranges: bytes\r\nServer: " + mFriendlyName + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.UTF_8));
			if (!"HEAD".equals(request[0])) {
				try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
					f.seek(start);
					byte[] buf = new byte[64 * 1024];
					// Copies in 64 KiB blocks until the span is sent; a file that ends early stops
					// the loop at EOF.
					for (long left = end - start + 1; left > 0;) {
						int n = f.read(buf, 0, (int) Math.min(buf.length, left));
						if (n < 0) break;
						out.write(buf, 0, n);
						left -= n;
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			Log.w(TAG, "request failed: " + e);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		// LF ends a line and CR is dropped, so CRLF and bare LF both work. Each byte becomes one
		// char, and end of stream returns what was read so far.
		for (int c; (c = in.read()) != -1 && c != '\n';) {
			if (c != '\r') line.append((char) c);
		}
		return line.toString();
	}
}
