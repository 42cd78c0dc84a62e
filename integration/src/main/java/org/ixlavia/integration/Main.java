package org.ixlavia.integration;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.log4j.Logger;
import org.ixlavia.integration.reader.AHttpLogReader;

/**
 * Starts the reader that the setting "reader" names, with the settings file given as the first
 * argument. The reader's writer thread keeps the program running.
 */
public class Main {
	private static Logger LOGGER = Logger.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(args[0])) {
			properties.load(in);
		}

		String name = properties.getProperty("reader");
		for (AHttpLogReader reader : ServiceLoader.load(AHttpLogReader.class)) {
			if (reader.getName().equals(name)) {
				AHttpLogReader copy = reader.copy();
				copy.properties = properties;
				copy.startup();
				return;
			}
		}

		LOGGER.error(new StringBuilder("No reader named ").append(name).toString());
		System.exit(1);
	}
}
