/*
 * Every public call wraps its work as an Action and posts it to mWorker, a single daemon thread,
 * so calls run one at a time in the order they were made. post picks the renderer at mCurrentIndex
 * in mDMRs, runs the action and sorts failures: a Fault is only logged, and any other IOException
 * drops that renderer and publishes the shorter list. search fills mDMRs over SSDP, and describe
 * reads each device document. soap builds the envelope, posts it through open and returns the
 * output arguments, which parseTime and parseState turn into numbers for the listener.
 */
package com.meltelin.fireplayer.dlna;

import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Digital media controller: a UPnP AV control point. It finds MediaRenderer devices with an SSDP
 * search, reads their description and drives the selected one (mCurrentIndex) through its
 * AVTransport and RenderingControl services over SOAP. Every action runs in turn on one worker
 * thread, and its result reaches the listener on that thread. Times are in ms, volume is 0..100.
 */
public class DMC {
	private static final String TAG = "DMC";
	private static final String RENDERER_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
	/**
	 * The request sends MX: 1, asking devices to answer within a second, so this window leaves
	 * some margin.
	 */
	private static final int SEARCH_TIME = 1500;
	/** UPnP transport states, at the index of the state number the listener gets (else -1). */
	private static final List<String> STATES = Arrays.asList("STOPPED", "PAUSED_PLAYBACK",
			"PLAYING", "TRANSITIONING", "NO_MEDIA_PRESENT");

	/**
	 * Index into mDMRs of the selected renderer, or -1 for none. It is public and volatile, so
	 * other threads can read or set it.
	 */
	public volatile int mCurrentIndex = -1;
	/**
	 * changed swaps this reference as a whole and never edits the list in place, so post can work
	 * on a snapshot it took first.
	 */
	public volatile List<DMRInDMC> mDMRs = new CopyOnWriteArrayList<DMRInDMC>();
	private volatile OnDMCListener mListener;
	/**
	 * The thread is a daemon, so a pending search or SOAP call does not keep the process alive.
	 */
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "DMC");
		t.setDaemon(true);
		return t;
	});

	/** A renderer found by the search. */
	public static class DMRInDMC {
		public String name;
		/**
		 * Service type and absolute control URL for AVTransport and for RenderingControl. describe
		 * keeps a renderer only when the AVTransport URL is set; the rendering pair may stay null.
		 */
		String avTransportType, avTransportUrl, renderingType, renderingUrl;
	}

	public interface OnDMCListener {
		void onMRChanged(List<DMRInDMC> DMRs);
		void onMRTransportStateChanged(int state);
		void onMRVolumeChanged(int volume);
		void onGetMediaInfoResult(int dura, String uri, String metadata);
		void onGetPositionInfoResult(int dura, int pos);
		void onGetTransportInfoResult(int transport_state);
		void onSeekResult();
		void onSetAVTransportURIResult();
		void onGetMuteResult(boolean mute);
		void onGetVolumeResult(int volume);
	}

	/**
	 * Work run on the worker with the selected renderer and the listener as read at that moment,
	 * which may be null.
	 */
	private interface Action {
		void run(DMRInDMC dmr, OnDMCListener l) throws IOException;
	}

	/** An error the renderer answered (a SOAP fault): the renderer is still there. */
	private static class Fault extends IOException {
		Fault(String message) {
			super(message);
		}
	}

	public void SetOnDMCListerner(OnDMCListener listener) {
		mListener = listener;
	}

	/** Sets the media the renderer plays; flag is the caller's media kind (1, video) and needs no metadata. */
	public void SetAVTransportURI(final String url, int flag) {
		// search is true only here: setting a URI with no renderer selected runs a discovery
		// first, while every other action just logs and returns.
		post(true, (dmr, l) -> {
			avTransport(dmr, "SetAVTransportURI", "CurrentURI", url, "CurrentURIMetaData", "");
			if (l != null) l.onSetAVTransportURIResult();
		});
	}

	public void Play() {
		// avTransport puts InstanceID 0 first for every AVTransport action; Play adds Speed 1.
		post(false, (dmr, l) -> avTransport(dmr, "Play", "Speed", "1"));
	}

	public void Pause() {
		post(false, (dmr, l) -> avTransport(dmr, "Pause"));
	}

	public void Stop() {
		post(false, (dmr, l) -> avTransport(dmr, "Stop"));
	}

	public void Seek(final int ms) {
		post(false, (dmr, l) -> {
			// The target is a relative time cut to whole seconds, e.g. 90500 ms is sent as
			// "0:01:30".
			avTransport(dmr, "Seek", "Unit", "REL_TIME", "Target", formatTime(ms));
			if (l != null) l.onSeekResult();
		});
	}

	public void GetPositionInfo() {
		post(false, (dmr, l) -> {
			Map<String, String> r = avTransport(dmr, "GetPositionInfo");
			// Missing or NOT_IMPLEMENTED times reach the listener as 0 through parseTime, not as
			// an error.
			if (l != null) l.onGetPositionInfoResult(parseTime(r.get("TrackDuration")), parseTime(r.get("RelTime")));
		});
	}

	public void GetTransportInfo() {
		post(false, (dmr, l) -> {
			Map<String, String> r = avTransport(dmr, "GetTransportInfo");
			if (l != null) l.onGetTransportInfoResult(parseState(r.get("CurrentTransportState")));
		});
	}

	public void SetVolume(int volume) {
		// The volume is clamped before posting, e.g. 150 becomes 100 and -5 becomes 0. The
		// listener gets the clamped value, not one read back from the renderer.
		final int v = Math.max(0, Math.min(100, volume));
		post(false, (dmr, l) -> {
			soap(dmr.renderingUrl, dmr.renderingType, "SetVolume", "InstanceID", "0",
					"Channel", "Master", "DesiredVolume", String.valueOf(v));
			if (l != null) l.onMRVolumeChanged(v);
		});
	}

	public void GetVolume() {
		post(false, (dmr, l) -> {
			Map<String, String> r = soap(dmr.renderingUrl, dmr.renderingType, "GetVolume",
					"InstanceID", "0", "Channel", "Master");
			// A missing or non-numeric CurrentVolume throws a RuntimeException. post logs that as
			// a renderer error and keeps the renderer.
			if (l != null) l.onGetVolumeResult(Integer.parseInt(r.get("CurrentVolume").trim()));
		});
	}

	/**
	 * Runs the action on the selected renderer. With search set and none selected, a search runs
	 * first. A renderer that cannot be reached any more is dropped from the list.
	 */
	private void post(final boolean search, final Action action) {
		mWorker.execute(() -> {
			if (search && mCurrentIndex == -1) {
				search();
			}
			// List and index are read once into locals, so the index is checked against the same
			// list it is used on.
			List<DMRInDMC> dmrs = mDMRs;
			int index = mCurrentIndex;
			// Covers both -1 and an index left beyond a list that has shrunk.
			if (index < 0 || index >= dmrs.size()) {
				Log.w(TAG, "no renderer");
				return;
			}
			DMRInDMC dmr = dmrs.get(index);
			try {
				action.run(dmr, mListener);
			} catch (Fault | RuntimeException e) {
				Log.e(TAG, "renderer error: " + e);
			} catch (IOException e) {
				Log.e(TAG, "renderer " + dmr.name + " lost: " + e);
				mCurrentIndex = -1;
				List<DMRInDMC> left = new CopyOnWriteArrayList<DMRInDMC>(dmrs);
				left.remove(dmr);
				changed(left);
			}
		});
	}

	/**
	 * Publishes the new list; the listener is called on the worker thread.
	 */
	private void changed(List<DMRInDMC> dmrs) {
		mDMRs = dmrs;
		OnDMCListener l = mListener;
		if (l != null) l.onMRChanged(dmrs);
	}

	/** Sends an SSDP search for renderers, reads the description of each that answers, selects the first. */
	private void search() {
		// A fresh list is built on each search, so renderers that no longer answer drop out.
		// locations holds each LOCATION already handled, because one device can answer more than
		// once.
		List<DMRInDMC> found = new CopyOnWriteArrayList<DMRInDMC>();
		Set<String> locations = new HashSet<String>();
		// Binding to the DLNA host address sends the request through that interface; port 0 lets
		// the system choose the port.
		try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(DLNAManager.getHostAddress(), 0))) {
			InetSocketAddress target = DLNAManager.getSsdpAddress();
			byte[] request = ("M-SEARCH * HTTP/1.1\r\nHOST: " + target.getHostString() + ":" + target.getPort()
					+ "\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + RENDERER_TYPE + "\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII);
			socket.send(new DatagramPacket(request, request.length, target));
			long end = System.currentTimeMillis() + SEARCH_TIME;
			byte[] buf = new byte[4096];
			// The time left is recomputed before each receive, so the loop ends about SEARCH_TIME
			// ms after the send however many answers arrive. left is always above 0 here, so the
			// timeout is never 0, which would mean wait forever.
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				socket.setSoTimeout((int) left);
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				try {
					socket.receive(packet);
				} catch (SocketTimeoutException e) {
					break;
				}
				String location = null;
				for (String line : new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r?\n")) {
					// Header names are matched case-insensitively; if there are several LOCATION
					// lines, the last one wins.
					if (line.regionMatches(true, 0, "LOCATION:", 0, 9)) {
						location = line.substring(9).trim();
					}
				}
				// add returns false for a location already seen, so each device document is
				// fetched only once.
				if (location != null && locations.add(location)) {
					try {
						DMRInDMC dmr = describe(location);
						if (dmr != null) found.add(dmr);
					} catch (Exception e) {
						Log.w(TAG, "bad description " + location + ": " + e);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "search failed: " + e);
		}
		// The list is published even when it is empty. The first renderer found becomes the
		// selection; if none is found, mCurrentIndex keeps its old value.
		changed(found);
		if (!found.isEmpty()) {
			mCurrentIndex = 0;
		}
	}

	private static DMRInDMC describe(String location) throws Exception {
		HttpURLConnection c = open(location);
		Element root;
		try (InputStream in = c.getInputStream()) {
			root = parse(in).getDocumentElement();
		}
		// Devices that answer the search but are not MediaRenderers are dropped here.
		if (!text(root, "deviceType").contains(":MediaRenderer:")) {
			return null;
		}
		DMRInDMC dmr = new DMRInDMC();
		dmr.name = text(root, "friendlyName");
		URL base = new URL(text(root, "URLBase").isEmpty() ? location : text(root, "URLBase"));
		NodeList services = root.getElementsByTagNameNS("*", "service");
		for (int i = 0; i < services.getLength(); i++) {
			Element service = (Element) services.item(i);
			String type = text(service, "serviceType");
			String url = new URL(base, text(service, "controlURL")).toString();
			if (type.contains(":AVTransport:")) {
				dmr.avTransportType = type;
				dmr.avTransportUrl = url;
			} else if (type.contains(":RenderingControl:")) {
				dmr.renderingType = type;
				dmr.renderingUrl = url;
			}
		}
		// A renderer without AVTransport cannot be driven, so it is not listed.
		return dmr.avTransportUrl != null ? dmr : null;
	}

	private static Map<String, String> avTransport(DMRInDMC dmr, String action, String... args) throws IOException {
		// InstanceID 0 goes first, e.g. (Unit, REL_TIME, Target, t) becomes (InstanceID, 0, Unit,
		// REL_TIME, Target, t). args must come in name, value pairs.
		String[] all = new String[args.length + 2];
		all[0] = "InstanceID";
		all[1] = "0";
		System.arraycopy(args, 0, all, 2, args.length);
		return soap(dmr.avTransportUrl, dmr.avTransportType, action, all);
	}

	/** Calls a UPnP action; args are name, value pairs. Returns the output arguments by name. */
	private static Map<String, String> soap(String url, String type, String action, String... args) throws IOException {
		// A missing service is reported as a Fault so that post keeps the renderer, e.g. SetVolume
		// on a renderer without RenderingControl.
		if (url == null) {
			throw new Fault("no service for " + action);
		}
		StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
				+ " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:")
				.append(action).append(" xmlns:u=\"").append(type).append("\">");
		// Values are XML-escaped, while names are written as given. An odd number of args runs
		// past the array end.
		for (int i = 0; i < args.length; i += 2) {
			body.append('<').append(args[i]).append('>')
					.append(args[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(args[i]).append('>');
		}
		body.append("</u:").append(action).append("></s:Body></s:Envelope>");
		byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
		HttpURLConnection c = open(url);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
		// SOAPACTION is the service type and the action joined by # and quoted, e.g.
		// "urn:schemas-upnp-org:service:AVTransport:1#Play".
		c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
		// The exact length is known beforehand, so the body goes out as one fixed-length request.
		c.setFixedLengthStreamingMode(data.length);
		try (OutputStream out = c.getOutputStream()) {
			out.write(data);
		}
		int code = c.getResponseCode();
		Document doc;
		// A non-200 reply carries a UPnP fault in its body. Its errorCode and errorDescription
		// become the Fault message, or just "HTTP code" when that body cannot be read.
		try (InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream()) {
			if (code != 200) {
				String error = "HTTP " + code;
				try {
					Element e = parse(in).getDocumentElement();
					error = action + ": UPnP error " + text(e, "errorCode") + " " + text(e, "errorDescription");
				} catch (Exception ignored) {
				}
				throw new Fault(error);
			}
			doc = parse(in);
		} catch (Fault e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		Map<String, String> result = new HashMap<String, String>();
		// The output arguments are the child elements of the actionResponse element, matched by
		// local name in any namespace. Their text is kept untrimmed, so callers trim.
		NodeList responses = doc.getElementsByTagNameNS("*", action + "Response");
		if (responses.getLength() == 0) {
			throw new Fault(action + ": no response element");
		}
		for (Node n = responses.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				result.put(n.getLocalName(), n.getTextContent());
			}
		}
		return result;
	}

	/** Renderers are reached directly on the local network, never through a proxy. */
	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		// Timeouts of 3 s to connect and 5 s to read bound how long one action can hold the single
		// worker.
		c.setConnectTimeout(3000);
		c.setReadTimeout(5000);
		return c;
	}

	private static Document parse(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed so that the getElementsByTagNameNS("*", ...) lookups match
		// by local name.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(in);
	}

	/** The text of the first element below parent with this local name, or "". */
	private static String text(Element parent, String name) {
		NodeList list = parent.getElementsByTagNameNS("*", name);
		// All descendants are searched, not only direct children, and the first match in document
		// order wins.
		return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
	}

	/** The state number of a UPnP transport state: 0 stopped, 1 paused, 2 playing, 3 transitioning, 4 no media, else -1. */
	static int parseState(String state) {
		// null and any state not in STATES both give -1.
		return STATES.indexOf(state == null ? "" : state.trim());
	}

	/** ms of a UPnP time H+:MM:SS[.F+] or H+:MM:SS.F0/F1; anything else (NOT_IMPLEMENTED, empty) is 0. */
	static int parseTime(String time) {
		// There must be exactly three colon fields, so NOT_IMPLEMENTED or an empty value gives 0.
		// E.g. "1:02:03.5" is (1*60+2)*60+3 = 3723 s plus 500 ms, which gives 3723500.
		String[] parts = time == null ? new String[0] : time.trim().split(":");
		if (parts.length != 3) {
			return 0;
		}
		try {
			String sec = parts[2];
			int ms = 0;
			int dot = sec.indexOf('.');
			if (dot >= 0) {
				String frac = sec.substring(dot + 1);
				int slash = frac.indexOf('/');
				// A fraction F0/F1 is scaled, e.g. .1/4 gives 1000*1/4 = 250 ms, and a zero F1
				// makes the method return 0. A plain decimal is read as 0.F, e.g. .25 gives 250
				// ms.
				ms = slash >= 0 ? 1000 * Integer.parseInt(frac.substring(0, slash)) / Integer.parseInt(frac.substring(slash + 1))
						: (int) (Double.parseDouble("0." + frac) * 1000);
				sec = sec.substring(0, dot);
			}
			return ((Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1])) * 60 + Integer.parseInt(sec)) * 1000 + ms;
		} catch (NumberFormatException | ArithmeticException e) {
			return 0;
		}
	}

	/** A UPnP time H:MM:SS for a seek target in ms (whole seconds). */
	static String formatTime(int ms) {
		// Negative targets become 0 and hours do not wrap, e.g. 3725999 ms is 3725 s, which gives
		// "1:02:05".
		int s = Math.max(0, ms) / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
