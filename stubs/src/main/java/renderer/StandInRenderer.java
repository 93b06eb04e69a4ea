/*
 * Stand-in for a DLNA media renderer (a TV or box on the local network, driven by the app's
 * dlna.DMC), which cannot be had here. It answers SSDP searches over UDP on 127.0.0.1, serves its
 * UPnP device description over HTTP on 127.0.0.1, and answers the AVTransport actions
 * SetAVTransportURI, Play, Pause, Stop, Seek, GetPositionInfo, GetTransportInfo and the
 * RenderingControl actions SetVolume, GetVolume over SOAP (the values DMC reads). Its transport state follows
 * those actions; the position advances while playing, up to the duration given (it plays nothing
 * itself), and the volume is kept.
 */
package renderer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandInRenderer {
    private static final String DEVICE_TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String[] SERVICES = {"AVTransport", "RenderingControl", "ConnectionManager"};

    private final String name;
    private final long duration;
    private final String udn = "uuid:" + UUID.randomUUID();
    private DatagramSocket ssdp;
    private HttpServer http;

    private String uri = "";
    private String state = "NO_MEDIA_PRESENT";
    private long pos;    // position in ms at the time 'since'
    private long since;  // ms clock of the last change while playing
    private int volume = 30;

    /** A renderer of this friendly name, taking every medium to last durationMs. */
    public StandInRenderer(String name, long durationMs) {
        this.name = name;
        this.duration = durationMs;
    }

    public void start() throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        // Only the description and the control URLs are served, so a request for the SCPD or event
        // URLs that the description lists gets HttpServer's 404, while a real renderer serves its
        // service descriptions and accepts event subscriptions.
        http.createContext("/description.xml", ex -> reply(ex, 200, description()));
        for (String service : SERVICES) {
            http.createContext("/" + service + "/control", ex -> control(ex, service));
        }
        http.start();
        ssdp = new DatagramSocket(new InetSocketAddress(lo, 0));
        Thread t = new Thread(this::answerSearches, "StandInRenderer-SSDP");
        t.setDaemon(true);
        t.start();
    }

    /** The UDP port (on 127.0.0.1) that answers SSDP searches. */
    public int getSsdpPort() {
        return ssdp.getLocalPort();
    }

    public void stop() {
        ssdp.close();
        http.stop(0);
    }

    public synchronized String getUri() {
        return uri;
    }

    public synchronized String getState() {
        position();
        return state;
    }

    public synchronized long getPosition() {
        return position();
    }

    public synchronized int getVolume() {
        return volume;
    }

    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                ssdp.receive(packet);
                String st = null;
                String[] lines = new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8).split("\r\n");
                for (String line : lines) {
                    if (line.regionMatches(true, 0, "ST:", 0, 3)) st = line.substring(3).trim();
                }
                // Only a search for exactly the MediaRenderer:1 type gets a reply; a real device
                // also answers ssdp:all and upnp:rootdevice searches.
                if (!lines[0].startsWith("M-SEARCH") || !DEVICE_TYPE.equals(st)) {
                    continue;
                }
                byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/description.xml\r\nSERVER: Linux/1.0 UPnP/1.0 StandInRenderer/1.0\r\n"
                        + "ST: " + st + "\r\nUSN: " + udn + "::" + st + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (!ssdp.isClosed()) e.printStackTrace();
            }
        }
    }

    private String description() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>" + DEVICE_TYPE + "</deviceType><friendlyName>" + escape(name)
                + "</friendlyName><manufacturer>FirePlayer</manufacturer><modelName>StandInRenderer</modelName><UDN>"
                + udn + "</UDN><serviceList>");
        for (String s : SERVICES) {
            xml.append("<service><serviceType>urn:schemas-upnp-org:service:").append(s).append(":1</serviceType>")
                    .append("<serviceId>urn:upnp-org:serviceId:").append(s).append("</serviceId><SCPDURL>/").append(s)
                    .append("/scpd.xml</SCPDURL><controlURL>/").append(s).append("/control</controlURL><eventSubURL>/")
                    .append(s).append("/event</eventSubURL></service>");
        }
        return xml.append("</serviceList></device></root>").toString();
    }

    private void control(HttpExchange ex, String service) throws IOException {
        String action = "";
        Map<String, String> args = new HashMap<>();
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Node body = f.newDocumentBuilder().parse(ex.getRequestBody())
                    .getElementsByTagNameNS("*", "Body").item(0);
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element) {
                    action = n.getLocalName();
                    for (Node a = n.getFirstChild(); a != null; a = a.getNextSibling()) {
                        if (a instanceof Element) args.put(a.getLocalName(), a.getTextContent());
                    }
                    break;
                }
            }
            String out;
            synchronized (this) {
                out = act(service + "#" + action, args);
            }
            reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + service
                    + ":1\">" + out + "</u:" + action + "Response>"));
        } catch (UpnpError e) {
            reply(ex, 500, envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                    + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + e.code + "</errorCode>"
                    + "<errorDescription>" + e.getMessage() + "</errorDescription></UPnPError></detail></s:Fault>"));
        } catch (Exception e) {
            reply(ex, 400, "");
        }
    }

    /**
     * InstanceID, Speed, Channel and Unit are never read, so every instance id and channel reaches
     * the same single transport and volume, where a real renderer answers only the instance ids it
     * has.
     */
    private String act(String call, Map<String, String> a) throws UpnpError {
        long now = position();
        boolean media = !uri.isEmpty();
        switch (call) {
        case "AVTransport#SetAVTransportURI":
            uri = a.getOrDefault("CurrentURI", "").trim();
            state = uri.isEmpty() ? "NO_MEDIA_PRESENT" : "STOPPED";
            pos = 0;
            return "";
        case "AVTransport#Play":
            require(media);
            pos = now;
            since = clock();
            state = "PLAYING";
            return "";
        case "AVTransport#Pause":
            require("PLAYING".equals(state));
            pos = now;
            state = "PAUSED_PLAYBACK";
            return "";
        case "AVTransport#Stop":
            require(media);
            pos = 0;
            state = "STOPPED";
            return "";
        case "AVTransport#Seek":
            require(media);
            // Target is read as H:MM:SS whatever the Unit says, and any fraction after a dot is
            // dropped; a malformed value becomes -1 and so gets error 711.
            long target = parseTime(a.get("Target"));
            if (target < 0 || target > duration) throw new UpnpError(711, "Illegal seek target");
            pos = target;
            since = clock();
            return "";
        case "AVTransport#GetPositionInfo":
            // Only TrackDuration and RelTime are returned, out of the many outputs GetPositionInfo
            // has on a real renderer.
            return arg("TrackDuration", time(media ? duration : 0)) + arg("RelTime", time(now));
        case "AVTransport#GetTransportInfo":
            return arg("CurrentTransportState", state);
        case "RenderingControl#SetVolume":
            volume = Integer.parseInt(a.get("DesiredVolume").trim());
            return "";
        case "RenderingControl#GetVolume":
            return arg("CurrentVolume", String.valueOf(volume));
        default:
            throw new UpnpError(401, "Invalid Action");
        }
    }

    /** The position now; the end of the medium stops playback. */
    private long position() {
        if (!"PLAYING".equals(state)) return pos;
        long p = pos + clock() - since;
        if (p < duration) return p;
        state = "STOPPED";
        pos = 0;
        return 0;
    }

    private static long clock() {
        return System.nanoTime() / 1000000;
    }

    private static void require(boolean allowed) throws UpnpError {
        if (!allowed) throw new UpnpError(701, "Transition not available");
    }

    private static long parseTime(String t) {
        try {
            String[] p = t.trim().split("\\.")[0].split(":");
            return ((Long.parseLong(p[0]) * 60 + Long.parseLong(p[1])) * 60 + Long.parseLong(p[2])) * 1000;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String time(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    private static String arg(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static class UpnpError extends Exception {
        final int code;

        UpnpError(int code, String description) {
            super(description);
            this.code = code;
        }
    }
}
