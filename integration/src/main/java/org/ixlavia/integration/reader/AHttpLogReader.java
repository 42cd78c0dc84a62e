/*
 * Reads the settings' URL once per interval and turns the reply into one CSV line per reading,
 * appended to a daily file per sensor. startup fills the sensor list and the extended value keys
 * from properties; the SimpleLogFileWriter thread then reads those same fields, so startup must
 * run first. A subclass supplies the name, log file prefix, default direction and the parse step
 * that makes Output values from the reply.
 */
package org.ixlavia.integration.reader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.ixlavia.integration.Output;
import org.ixlavia.integration.Sensor;

/**
 * A reader that reads its "url" over HTTP every "interval" seconds and writes each reading of its
 * sensors as one line into the sensor's daily log file in "dir".
 */
public abstract class AHttpLogReader {
	private static Logger LOGGER = Logger.getLogger(AHttpLogReader.class);

	public static final int IMPORT = 1;
	public static final int EXPORT = 2;

	public Properties properties = new Properties();

	protected String v7key;
	protected String v8key;
	protected String v9key;
	protected String v10key;
	protected String v11key;
	protected String v12key;

	/**
	 * When set, a sensor's first energy reading above zero is skipped; when checkDecreasingEnergy
	 * is set, a reading below the last written energy is skipped.
	 */
	protected boolean checkNonZeroEnergyStart = true;
	protected boolean checkDecreasingEnergy = false;

	protected List<Sensor> sensors = new ArrayList<Sensor>();

	public abstract String getName();

	public abstract AHttpLogReader copy();

	public abstract String getLogFilePrefix();

	public abstract int getDefaultDirection();

	/**
	 * Takes the extended value keys and the sensors from the settings. A sensor's direction is
	 * "import" or "export"; with none, it takes the default direction.
	 */
	public void startup() throws Exception {
		v7key = properties.getProperty("v7");
		v8key = properties.getProperty("v8");
		v9key = properties.getProperty("v9");
		v10key = properties.getProperty("v10");
		v11key = properties.getProperty("v11");
		v12key = properties.getProperty("v12");

		// Blank names are dropped, so "load,,solar" gives two sensors; a repeated name gives two
		// separate Sensor objects, which the writer's maps keep apart because Sensor has no
		// equals.
		for (String name : properties.getProperty("sensors", "").split(",")) {
			if (name.trim().length() > 0) {
				Sensor sensor = new Sensor();
				sensor.name = name.trim();

				// The match is exact, so "Export" takes the default direction.
				String direction = properties.getProperty(sensor.name + ".direction", "");
				if (direction.equals("export")) {
					sensor.direction = EXPORT;
				} else if (direction.equals("import")) {
					sensor.direction = IMPORT;
				} else {
					sensor.direction = getDefaultDirection();
				}
				sensors.add(sensor);
			}
		}
	}

	/**
	 * Reads the gateway once an interval and appends what parse makes of the reply to each sensor's
	 * log file. A failed read is logged and tried again at the next interval.
	 */
	public abstract class SimpleLogFileWriter extends Thread {
		private Set<Sensor> started = new HashSet<Sensor>();
		private Map<Sensor, Long> lastEnergy = new HashMap<Sensor, Long>();

		public abstract List<Output> parse(Sensor sensor, String data);

		@Override
		public void run() {
			String url = properties.getProperty("url");
			// Seconds, default 60; the sleep follows the read and writes, so each cycle lasts
			// their time plus the interval.
			long interval = Long.parseLong(properties.getProperty("interval", "60"));

			while (true) {
				try {
					String data = read(url);
					// One read serves every sensor; an exception from any sensor's parse or write
					// skips the remaining sensors until the next cycle.
					for (Sensor sensor : sensors) {
						for (Output output : parse(sensor, data)) {
							write(sensor, output);
						}
					}
				} catch (Exception e) {
					LOGGER.error(new StringBuilder("Could not read ").append(url).append(": ").append(e).toString());
				}

				try {
					Thread.sleep(interval * 1000);
				} catch (InterruptedException e) {
					// Only an interrupt ends the thread; read and write failures never do.
					return;
				}
			}
		}

		private String read(String url) throws Exception {
			try (InputStream in = new URL(url).openStream()) {
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					data.write(buffer, 0, n);
				}
				return data.toString("UTF-8");
			}
		}

		private void write(Sensor sensor, Output output) throws Exception {
			// The sensor counts as started on its first reading, even when that reading is
			// skipped: with readings 500 then 510, 500 is dropped and 510 is written.
			boolean first = started.add(sensor);
			if (output.useEnergy) {
				Long last = lastEnergy.get(sensor);
				if ((checkNonZeroEnergyStart && first && output.energy > 0) || (checkDecreasingEnergy && last != null && output.energy < last)) {
					LOGGER.info(new StringBuilder("Skipped reading of ").append(sensor.name).append(" with energy ").append(output.energy).toString());
					return;
				}
				// Only written readings update the last energy: after 510, a reading of 505 is
				// skipped and 510 stays the value to compare with.
				lastEnergy.put(sensor, output.energy);
			}

			StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(output.time));
			line.append(',').append(output.power);
			line.append(',').append(output.useEnergy ? String.valueOf(output.energy) : "");
			line.append(',').append(output.useEnergy ? String.valueOf(output.energy_change) : "");
			// With time, power and the two energy fields this makes eleven fields, ten commas,
			// even when every value is empty.
			for (Double value : new Double[] { output.voltage, output.v7, output.v8, output.v9, output.v10, output.v11, output.v12 }) {
				line.append(',').append(value == null ? "" : value.toString());
			}

			File dir = new File(properties.getProperty("dir", "logs"));
			dir.mkdirs();
			// The day comes from the reading's time in the default time zone, not from the clock,
			// so a late reading goes into its own day's file.
			String day = new SimpleDateFormat("yyyyMMdd").format(output.time);
			File file = new File(dir, new StringBuilder(getLogFilePrefix()).append('-').append(sensor.name).append('-').append(day).append(".log").toString());
			// Opened in append mode for each line, so earlier lines and restarts keep their data.
			try (Writer writer = new FileWriter(file, true)) {
				writer.write(line.append('\n').toString());
			}
		}
	}
}
