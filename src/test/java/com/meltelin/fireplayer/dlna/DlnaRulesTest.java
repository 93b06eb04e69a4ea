package com.meltelin.fireplayer.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DlnaRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void transportStatesAndTimes() {
		assertEquals(0, DMC.parseState("STOPPED"));
		assertEquals(1, DMC.parseState("PAUSED_PLAYBACK"));
		assertEquals(2, DMC.parseState("PLAYING"));
		assertEquals(3, DMC.parseState("TRANSITIONING"));
		assertEquals(4, DMC.parseState("NO_MEDIA_PRESENT"));
		assertEquals(-1, DMC.parseState("RECORDING"));
		assertEquals(3723000, DMC.parseTime("1:02:03"));
		assertEquals(5500, DMC.parseTime("0:00:05.5"));
		assertEquals(1500, DMC.parseTime("00:00:01.1/2"));
		assertEquals(0, DMC.parseTime("NOT_IMPLEMENTED"));
		assertEquals(0, DMC.parseTime(null));
		assertEquals("1:02:03", DMC.formatTime(3723999));
	}

	@Test
	public void dmsServesLocalFileAtItsUrl() throws Exception {
		System.setProperty(DLNAManager.HOST_PROPERTY, "127.0.0.1");
		File dir = tmp.newFolder("sd card");
		Files.write(new File(dir, "a b.mp4").toPath(), "0123456789".getBytes());
		DMS dms = new DMS(tmp.getRoot().getPath(), "laikan");
		String url = dms.GetURLFromPath(tmp.getRoot().getPath() + "/sd card/a b.mp4");
		assertEquals("/sd%20card/a%20b.mp4", new URL(url).getPath());
		assertEquals("127.0.0.1", new URL(url).getHost());
		assertEquals("0123456789", fetch(url, null, 200));
		assertEquals("234", fetch(url, "bytes=2-4", 206));
		assertEquals("", fetch(url.replace("a%20b", "missing"), null, 404));
		assertEquals("", fetch(url.replace("/sd%20card/a%20b.mp4", "/..%2F..%2Fetc%2Fpasswd"), null, 404));
		assertNull(dms.GetURLFromPath(tmp.getRoot().getPath() + "x/c.mp4"));
	}

	private static String fetch(String url, String range, int code) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		if (range != null) c.setRequestProperty("Range", range);
		assertEquals(code, c.getResponseCode());
		if (code >= 400) return "";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			in.transferTo(out);
		}
		return out.toString();
	}
}
