/*
 * Turns Powerwall HTTP response bodies into power readings. startup runs the base startup, sets
 * the inherited energy checks, puts the shared date format in UTC and then starts a
 * PowerwallFileWriter. That writer's parse method takes a sensor and a response body. It reads the
 * "solar" object for export sensors or the "load" object for import sensors, using
 * last_communication_time as the timestamp and a configurable field as the power. Each call
 * returns at most one Output.
 */
package org.ixlavia.integration.reader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.ixlavia.integration.Output;
import org.ixlavia.integration.Sensor;

public class PowerwallLogReader extends AHttpLogReader
{
	private static Logger LOGGER = Logger.getLogger(PowerwallLogReader.class);
	
	/**
	 * Both branches of parse share this format, and each timestamp parse resets its zone first, so
	 * the UTC zone from startup only holds until the first parse.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public void startup() throws Exception 
	{
		super.startup();
		
		this.checkNonZeroEnergyStart = false;
		this.checkDecreasingEnergy = true;
		
		// Timestamps with no offset are read as UTC. Pattern output is 19 characters (10 date, 'T',
		// 8 time), which is why the parsers cut the input at 19. Set before the writer thread starts.
		this.df.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Started last, so the writer only ever sees the format once its zone is set.
		PowerwallFileWriter w = new PowerwallFileWriter();
		w.start();
	}

	public String getName() 
	{
		return "powerwall";
	}
	
	@Override
	public AHttpLogReader copy() {
		return new PowerwallLogReader(); 
	}
	
	@Override
	public String getLogFilePrefix() {
		return "PW";
	}
	
	@Override
	public int getDefaultDirection() {
		return AHttpLogReader.IMPORT;
	}
	
	private class PowerwallFileWriter extends SimpleLogFileWriter
	{
		@Override
		public List<Output> parse(Sensor sensor, String data)
		{		
			List<Output> outputs = new ArrayList<Output>();
			
			// The body text is built only when debug logging is on.
			if (LOGGER.isDebugEnabled())
				LOGGER.info(new StringBuilder("<<< ").append(data).toString());
		
			try
			{
				// If the text can't be parsed this yields null and takes the empty-data branch; a
				// JSON value that is not an object fails the cast and is caught below.
				JSONObject jsonObject = (JSONObject) JSONValue.parse(data);
				
				if (jsonObject != null)
				{
					// Any other direction leaves the list empty.
					if (sensor.direction == AHttpLogReader.EXPORT)
					{
						if (jsonObject.containsKey("solar"))						
						{
							// If "solar" is not an object, the cast throws and the outer catch
							// returns an empty list.
							JSONObject reading = (JSONObject)jsonObject.get("solar");
							
							Date timestamp = null;
							Object otime = reading.get("last_communication_time");
							if (otime instanceof String)
							{
								String stime = (String)otime;
								// A missing or shorter time leaves timestamp null, so no Output is
								// made.
								if (stime.length() >= 19)
								{
									try {
										// Fractional seconds after character 19 are dropped; the
										// offset or "Z" that ends the time sets the zone.
										df.setTimeZone(TimeZone.getTimeZone(new StringBuilder("GMT").append(stime.substring(19).replaceFirst("^(\\.\\d+)?Z?", "")).toString()));
										timestamp = df.parse(stime.substring(0,19));
									}
									catch(Exception e) {
										LOGGER.error(new StringBuilder("Invalid date format: ").append(stime.substring(0,19)).toString());
									}
								}
							}
					
							if (timestamp != null)
							{						
								// The power field name comes from the "power" property and falls
								// back to instant_power.
								String key = (String)properties.get("power");
								if (key == null)
									key = "instant_power";
								
								Object p = reading.get(key);
								Output output = null;
								// json-simple gives Double for decimal numbers and Long for whole
								// ones. Both are cut to int, so 1523.7 becomes 1523.
								if (p instanceof Double)
								{  
									Double value = (Double)p; 
									output = new Output();
									output.time = timestamp;
									output.power = value.intValue();
									outputs.add(output);
								}
								else if (p instanceof Long)
								{
									Long value = (Long)p; 
									output = new Output();
									output.time = timestamp;
									output.power = value.intValue();						
									outputs.add(output);
								}
					
								if (output != null)
								{
									// Voltage is added only when the "voltage" property names a
									// field and that field is a Double, so a whole-number voltage
									// is skipped.
									String vkey = (String)properties.get("voltage");
									if (vkey != null && vkey.length() > 0)
									{
										Object ovolt = reading.get(vkey);
										if (ovolt instanceof Double)
											output.voltage = (Double)ovolt;
									}
								}						
							}
						}
					}
					else if (sensor.direction == AHttpLogReader.IMPORT)
					{
						// Same steps as the export branch, but applied to the "load" object.
						if (jsonObject.containsKey("load"))						
						{
							JSONObject reading = (JSONObject)jsonObject.get("load");
							
							Date timestamp = null;
							Object otime = reading.get("last_communication_time");
							if (otime instanceof String)
							{
								String stime = (String)otime;
								if (stime.length() >= 19)
								{
									try {
										// For a suffix ".123-07:00" the regex strips ".123", which
										// gives "GMT-07:00". For a suffix "Z" only "GMT" is left,
										// which is UTC.
										df.setTimeZone(TimeZone.getTimeZone(new StringBuilder("GMT").append(stime.substring(19).replaceFirst("^(\\.\\d+)?Z?", "")).toString()));
										timestamp = df.parse(stime.substring(0,19));
									}
									catch(Exception e) {
										LOGGER.error(new StringBuilder("Invalid date format: ").append(stime.substring(0,19)).toString());
									}
								}
							}
					
							if (timestamp != null)
							{						
								String key = (String)properties.get("power");
								if (key == null)
									key = "instant_power";
								
								Object p = reading.get(key);
								Output output = null;
								if (p instanceof Double)
								{  
									Double value = (Double)p; 
									output = new Output();
									output.time = timestamp;
									output.power = value.intValue();
									outputs.add(output);
								}
								else if (p instanceof Long)
								{
									Long value = (Long)p; 
									output = new Output();
									output.time = timestamp;
									output.power = value.intValue();						
									outputs.add(output);
								}
					
								if (output != null)
								{
									String vkey = (String)properties.get("voltage");
									if (vkey != null && vkey.length() > 0)
									{
										Object ovolt = reading.get(vkey);
										if (ovolt instanceof Double)
											output.voltage = (Double)ovolt;
									}
								}						
							}
						}
					}
					
				}
				else
					LOGGER.info(new StringBuilder("Data is empt [").append(data).append("]").toString());
			}
			catch (Exception e) 
			{
				// Any failure is logged here, and outputs added before it are still returned.
				LOGGER.error(new StringBuilder("Could not read data [").append(data).append("]").toString(), e);	
			}
	
			return outputs;
		}
	}
}
