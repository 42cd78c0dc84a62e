package org.ixlavia.integration;

/**
 * A sensor named in the settings; its direction is AHttpLogReader.IMPORT or EXPORT.
 */
public class Sensor {
	public String name;
	public int direction;
}
