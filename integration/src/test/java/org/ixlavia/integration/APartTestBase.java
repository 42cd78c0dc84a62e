package org.ixlavia.integration;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.TimeZone;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The tests of a part: each starts the program as a user does, with settings in a temporary folder
 * and a gateway on 127.0.0.1, and checks the first line of each sensor's log file.
 */
public abstract class APartTestBase {
	/** Two sensors: load with no direction, and solar. */
	private static final String SETTINGS = "sensors=load,solar\nsolar.direction=export\nvoltage=instant_average_voltage\nv7=battery.instant_power\n";
	/** The load and solar readings, each at its own offset, and the battery's power for v7. */
	private static final String REPLY = "{\"load\": {\"last_communication_time\": \"2026-12-17T10:00:00.5+10:00\", \"instant_power\": 1234.9, \"instant_average_voltage\": 230.5},"
			+ " \"solar\": {\"last_communication_time\": \"2026-12-17T10:00:00.25-05:00\", \"instant_power\": 2000, \"instant_average_voltage\": 231.5},"
			+ " \"battery\": {\"instant_power\": -500}}";
	/** A time of letters for load, one shorter than 19 characters for solar. */
	private static final String BAD_TIMES = "{\"load\": {\"last_communication_time\": \"yesterday at half past ten\", \"instant_power\": 111},"
			+ " \"solar\": {\"last_communication_time\": \"2026-12-17T10:00\", \"instant_power\": 111}}";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	/** The first lines of the load and the solar log file for REPLY. */
	protected abstract String[] expectedLines();

	// Not UTC, so that the lines show which zone the times were read in.
	@BeforeClass
	public static void zone() {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"));
	}

	@Test
	public void writesEachSensorsReading() throws Exception {
		start(REPLY);
		assertLines();
	}

	// Not JSON, a failed read and bad times write nothing; the good reply after them is written.
	@Test
	public void writesNothingForBadRepliesAndGoesOn() throws Exception {
		start("<html>Busy</html>", null, BAD_TIMES, REPLY);
		assertLines();
	}

	// Load's offset is read first; solar's time in UTC must not be read in that zone.
	@Test
	public void readsAUtcTimeAfterAnOffsetTime() throws Exception {
		start(REPLY.replace("-05:00", "Z"));
		assertEquals("2026-12-17 11:00:00,", firstLine("PW-solar-20261217.log").substring(0, 20));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Answers each GET with the next reply, and the last one from then on; null fails with 500. */
	private void start(String... replies) throws Exception {
		final LinkedList<String> queue = new LinkedList<String>(Arrays.asList(replies));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String reply = queue.size() > 1 ? queue.poll() : queue.peek();
			byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
			exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		File file = folder.newFile("powerwall.properties");
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(new StringBuilder("reader=powerwall\ninterval=1\ndir=").append(folder.getRoot()).append("\nurl=http://127.0.0.1:").append(server.getAddress().getPort()).append("/api/meters/aggregates\n").append(SETTINGS).toString());
		}
		Main.main(new String[] { file.getPath() });
	}

	private void assertLines() throws Exception {
		assertEquals(expectedLines()[0], firstLine("PW-load-20261217.log"));
		assertEquals(expectedLines()[1], firstLine("PW-solar-20261217.log"));
	}

	/** Waits up to ten seconds for the log file's first line. */
	private String firstLine(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		for (int i = 0; i < 100 && file.length() == 0; i++) {
			Thread.sleep(100);
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			return reader.readLine();
		}
	}
}
