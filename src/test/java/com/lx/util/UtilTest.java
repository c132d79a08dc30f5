/*
 * Exercises the com.lx.util helpers through their public calls: config parsing, charsets and
 * saving, command strings, Tools conversions, dates, files, UTF and HTTP, and the daily log. Disk
 * tests write into the JUnit temporary folder. Log is set up through static setters, so each log
 * test turns output back off in a finally block to keep later tests out of its folder.
 */
package com.lx.util;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void textConfigParsesBlocksCommentsAndContinuations() {
		TextConfig cfg = new TextConfig();
		// One input covers the parser's rules: a key before any block lands in block "", CRLF ends
		// a line like LF, a // line is skipped, only the first '=' splits, the indented "+ c" line
		// is appended to the previous value giving "a=bc", and "[ pipe ]" is trimmed to pipe.
		cfg.unpack("top = 0\r\n[root]\n// port = 1\nport = 7666\nname = a=b\n  + c\n[ pipe ]\nx.y = h:1,k\n");
		assertEquals("0", cfg.getValue("", "top"));
		assertEquals("7666", cfg.getValue("root", "port"));
		assertEquals("a=bc", cfg.getValue("root", "name"));
		assertEquals("h:1,k", cfg.getValue("pipe", "x.y"));
		assertNull(cfg.getValue("root", "// port"));
		cfg.removeParam("root", "port");
		assertNull(cfg.getValue("root", "port"));
	}

	@Test public void textConfigLoadsCharsetSuffixAndUtf8Bom() throws Exception {
		File gbk = tmp.newFile("gbk.cfg");
		// The file holds GBK bytes, so reading it right depends on the ;charset=GBK suffix.
		Files.write(gbk.toPath(), "[node]\nname = 报表\n".getBytes("GBK"));
		assertEquals("报表", new TextConfig(gbk.getPath() + ";charset=GBK").getValue("node", "name"));
		File bom = tmp.newFile("bom.cfg");
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// A UTF-8 byte-order mark ahead of UTF-8 text; the assertion below expects it to win over
		// the GBK suffix.
		bs.write(new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf});
		bs.write("[node]\nname = 报表\n".getBytes("utf-8"));
		Files.write(bom.toPath(), bs.toByteArray());
		assertEquals("报表", new TextConfig(bom.getPath() + ";charset=GBK").getValue("node", "name"));
	}

	@Test public void textConfigSavesAndReadsBack() throws Exception {
		TextConfig cfg = new TextConfig();
		cfg.setParam("root", "port", "7666");
		cfg.setParam("pipe", "a.b", "*:*,键");
		File f = tmp.newFile("saved.cfg");
		cfg.save(f.getPath());
		TextConfig back = new TextConfig(f.getPath());
		assertEquals("7666", back.getValue("root", "port"));
		assertEquals("*:*,键", back.getValue("pipe", "a.b"));
		assertEquals(2, back.getBlockSize());
	}

	@Test public void stringCommandParsesAndPrintsBack() {
		// The first field is the command; keys and values are trimmed, a value keeps all after the
		// first '=', and "bad" (no '=') and "=no" (empty key) are dropped, leaving two params.
		StringCommand sc = StringCommand.getStringCommand("conf/a.cfg; charset = gbk;x=1=2;bad;=no", ";", ";");
		assertEquals("conf/a.cfg", sc.getComand());
		assertEquals("gbk", sc.getParam("charset"));
		assertEquals("1=2", sc.getParam("x"));
		assertEquals(2, sc.getParams().length);
		StringCommand back = StringCommand.getStringCommand(sc.toString(), ";", ";");
		assertEquals("gbk", back.getParam("charset"));
		assertEquals("1=2", back.getParam("x"));
		assertNull(StringCommand.getStringCommand("  ", ";", ";"));
	}

	@Test public void toolsHexIntAndFormat() {
		// Each byte becomes two upper-case hex digits of its unsigned value: -1 is FF, 10 is 0A,
		// -128 is 80.
		assertEquals("FF0A80", Tools.bytesToString(new byte[]{-1, 10, -128}));
		assertArrayEquals(new byte[]{-1, 10, -128}, Tools.stringToBytes("FF0A80"));
		assertEquals("975", Tools.encodeInt(123, 456));
		assertEquals(123, Tools.decodeInt(Tools.encodeInt(123, 456), 456));
		assertEquals("007", Tools.formatString("7", 3, '0'));
		assertEquals("1234", Tools.formatString("1234", 3, '0'));
	}

	@Test public void toolsDatesAndPeriods() {
		long t1 = new GregorianCalendar(2026, Calendar.MARCH, 1, 0, 5).getTimeInMillis();
		long t2 = new GregorianCalendar(2026, Calendar.MARCH, 1, 23, 55).getTimeInMillis();
		long t3 = new GregorianCalendar(2026, Calendar.MARCH, 2, 0, 5).getTimeInMillis();
		assertTrue(Tools.isSameDay(t1, t2));
		assertFalse(Tools.isSameDay(t2, t3));
		// t1 and t3 fall on different days of one month; the next check shows the year counts too.
		assertTrue(Tools.isSameMoth(t1, t3));
		assertFalse(Tools.isSameMoth(t1, new GregorianCalendar(2025, Calendar.MARCH, 1).getTimeInMillis()));
		// Worked sums: 1d2h30m is 86400000 + 7200000 + 1800000 = 95400000 ms, the Chinese units
		// add 10 s, 1.5h is 5400000 ms, and a bare number is seconds, so 90 gives 90000.
		assertEquals(95400000L, Tools.stringToTimePeriod("1d2h30m"));
		assertEquals(95410000L, Tools.stringToTimePeriod("1天2小时30分钟10秒"));
		assertEquals(5400000L, Tools.stringToTimePeriod("1.5h"));
		assertEquals(90000L, Tools.stringToTimePeriod("90"));
	}

	@Test public void toolsFilesAndUtf() throws Exception {
		File src = tmp.newFile("src.txt");
		// With the byte-order mark in front, fileToString must skip it and read UTF-8 despite the
		// GBK argument.
		Files.write(src.toPath(), new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf, 'h', (byte)0xc3, (byte)0xa9});
		assertEquals("hé", Tools.fileToString(src, "GBK"));
		File des = new File(tmp.getRoot(), "des.txt");
		Tools.copy(src, des);
		assertArrayEquals(Files.readAllBytes(src.toPath()), Files.readAllBytes(des.toPath()));

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		// A null is written so that readUTF gives null back, and the string after it still reads
		// in order.
		Tools.writeUTF(dos, null);
		Tools.writeUTF(dos, "报表");
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bos.toByteArray()));
		assertNull(Tools.readUTF(dis));
		assertEquals("报表", Tools.readUTF(dis));
		try (RandomAccessFile ra = new RandomAccessFile(new File(tmp.getRoot(), "ra"), "rw")) {
			Tools.writeUTF(ra, null);
			Tools.writeUTF(ra, "x");
			ra.seek(0);
			assertNull(Tools.readUTF(ra));
			assertEquals("x", Tools.readUTF(ra));
		}
	}

	@Test public void postHttpSendsHexBodyAndReturnsAnswer() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler reads the body as hex text, turns it into bytes and then UTF-8, so the
		// assertion holds only if postHttp sends the hex of the UTF-8 bytes.
		server.createContext("/", ex -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[256];
			for (int n; (n = ex.getRequestBody().read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			byte[] answer = ("got " + new String(Tools.stringToBytes(body.toString("utf-8")), "utf-8")).getBytes("utf-8");
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertEquals("got a=报表", Tools.postHttp(url, "a=报表"));
		} finally {
			server.stop(0);
		}
		// With nothing listening on the port, postHttp gives an empty string instead of throwing.
		assertEquals("", Tools.postHttp("http://127.0.0.1:" + com.lx.service.Loopback.freePort() + "/", "x"));
	}

	@Test public void logWritesTodaysFileAndDeletesOldOnes() throws Exception {
		File dir = tmp.newFolder("logs");
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(Calendar.DAY_OF_MONTH, -40);
		// Log files are named yyyyMMdd.log; this one is 40 days old, the next 10 days old.
		File old = new File(dir, String.format("%tY%<tm%<td.log", gc));
		gc.add(Calendar.DAY_OF_MONTH, 30);
		File recent = new File(dir, String.format("%tY%<tm%<td.log", gc));
		old.createNewFile();
		recent.createNewFile();
		// With the trailing separator the log goes to the day's file inside the folder, as checked
		// below.
		Log.setDefaultLogFile(dir.getPath() + File.separator);
		Log.setOutEnable(true);
		try {
			Log.println("hello log");
		} finally {
			Log.setOutEnable(false);
		}
		File today = new File(dir, String.format("%tY%<tm%<td.log", new GregorianCalendar()));
		assertTrue(new String(Files.readAllBytes(today.toPath()), "utf-8").contains("hello log"));
		// Writing a line clears the 40-day-old file but keeps the 10-day-old one.
		assertFalse(old.exists());
		assertTrue(recent.exists());
	}

	@Test public void logMovesToTheNewDayFile() throws Exception {
		File dir = tmp.newFolder("roll");
		GregorianCalendar gc = new GregorianCalendar();
		gc.add(Calendar.DAY_OF_MONTH, -1);
		File yesterday = new File(dir, String.format("%tY%<tm%<td.log", gc));
		Log.setDefaultLogFile(dir.getPath() + File.separator);
		Log.setOutEnable(true);
		Log log = Log.getInstance();
		try {
			// Fakes a log that last wrote to yesterday's file, so resetLogFile has a day change to
			// act on.
			log.filename = yesterday.getPath();
			log.lastLogTime = gc.getTimeInMillis();
			Log.println("old day");
			log.resetLogFile();
			Log.println("new day");
		} finally {
			Log.setOutEnable(false);
		}
		File today = new File(dir, String.format("%tY%<tm%<td.log", new GregorianCalendar()));
		assertFalse(new String(Files.readAllBytes(yesterday.toPath()), "utf-8").contains("new day"));
		assertTrue(new String(Files.readAllBytes(today.toPath()), "utf-8").contains("new day"));
	}

	@Test public void logThatCannotOpenItsFileDropsLinesWithoutThrowing() {
		// The folder is never created, so the file cannot open; println must still return normally
		// for text and exceptions.
		Log.setDefaultLogFile(new File(tmp.getRoot(), "missing").getPath() + File.separator);
		Log.setOutEnable(true);
		try {
			Log.println("lost");
			Log.println(new Exception("lost"));
		} finally {
			Log.setOutEnable(false);
		}
	}
}
