/*
 * A lazily made singleton that holds the shared DMC and the DMS that AddDMS sets. It also holds
 * the address helpers that DMC's search and DMS's server socket rely on.
 */
package com.meltelin.fireplayer.dlna;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Holds the app's one DLNA control point (DMC) and its media server (DMS, made on first need).
 *
 * Where the traffic goes is set by two system properties, read at each use:
 * "dlna.host" is the local address the SSDP socket and the DMS bind to (default: the Wi-Fi
 * address, else the first other non-loopback IPv4 address); "dlna.ssdp" is where the SSDP
 * search is sent, as host:port (default 239.255.255.250:1900, the SSDP multicast group).
 */
public class DLNAManager {
	public static final String HOST_PROPERTY = "dlna.host";
	public static final String SSDP_PROPERTY = "dlna.ssdp";

	private static DLNAManager sInstance;

	public DMC mDMC = new DMC();
	public DMS mDMS;

	public static synchronized DLNAManager getInstance() {
		if (sInstance == null) {
			sInstance = new DLNAManager();
		}
		return sInstance;
	}

	public void AddDMS(DMS dms) {
		mDMS = dms;
	}

	static InetAddress getHostAddress() throws java.io.IOException {
		String host = System.getProperty(HOST_PROPERTY);
		if (host != null && host.length() > 0) {
			return InetAddress.getByName(host);
		}
		InetAddress found = null;
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (!ni.isUp() || ni.isLoopback()) {
				continue;
			}
			for (InetAddress a : Collections.list(ni.getInetAddresses())) {
				if (a instanceof Inet4Address) {
					// A wlan* interface ends the walk at once, so its address beats an IPv4
					// address found earlier on another interface.
					if (ni.getName().startsWith("wlan")) {
						return a;
					}
					if (found == null) {
						found = a;
					}
				}
			}
		}
		// With no usable interface the loopback address is used, so sockets still bind but only
		// local peers can reach them.
		return found != null ? found : InetAddress.getLoopbackAddress();
	}

	static InetSocketAddress getSsdpAddress() {
		String ssdp = System.getProperty(SSDP_PROPERTY, "239.255.255.250:1900");
		int colon = ssdp.lastIndexOf(':');
		return new InetSocketAddress(ssdp.substring(0, colon),
				Integer.parseInt(ssdp.substring(colon + 1)));
	}
}
