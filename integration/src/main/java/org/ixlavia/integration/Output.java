package org.ixlavia.integration;

import java.util.Date;

/**
 * One reading of a sensor, written as one line of the sensor's log file. The energy fields are
 * written only when useEnergy is set; a null value is written as an empty field.
 */
public class Output {
	public Date time;
	public int power;
	public long energy;
	public long energy_change;
	public boolean useEnergy;
	public Double voltage;
	public Double v7;
	public Double v8;
	public Double v9;
	public Double v10;
	public Double v11;
	public Double v12;
}
