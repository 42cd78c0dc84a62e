/*
 * Turns JSON readings fetched over HTTP into Output records, using one section of the payload
 * picked by the sensor's direction: "solar" for EXPORT and "load" for IMPORT. startup runs the
 * parent setup, fixes the date formatter to UTC and then starts a writer thread whose parse method
 * handles each payload. parse converts the section's last_communication_time into a Date, reads
 * power under a configurable key, and can add voltage and up to six extra values named as
 * "section.field". One formatter is shared by every parse call, so each call sets its time zone
 * just before parsing.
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

public class PowerwallLogReader extends AHttpLogReader {
	private static Logger LOGGER = Logger.getLogger(PowerwallLogReader.class);

	/**
	 * Parses only the first 19 characters of a timestamp, which drops any offset or "Z"; the zone
	 * is applied separately through setTimeZone.
	 */
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	public void startup() throws Exception {
		super.startup();

		// Set before the writer thread starts, so that no reading is parsed while it changes.
		df.setTimeZone(TimeZone.getTimeZone("UTC"));

		// The writer is started only after the formatter is set up, and its parse method reads
		// this reader's fields: df, properties and the v7key to v12key names.
		PowerwallFileWriter w = new PowerwallFileWriter();
		w.start();
	}

	@Override
	public String getName() {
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
		return IMPORT;
	}

	private class PowerwallFileWriter extends SimpleLogFileWriter {
		@Override
		public List<Output> parse(Sensor sensor, String data) {
			List<Output> outputs = new ArrayList<Output>();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.info(new StringBuilder("<<< ").append(data).toString());
			}

			try {
				JSONObject jsonObject = (JSONObject) JSONValue.parse(data);

				if (jsonObject != null) {
					// Extract the solar values
					if (sensor.direction == EXPORT) {
						if (jsonObject.containsKey("solar")) {
							JSONObject reading = (JSONObject) jsonObject.get("solar");

							// Convert the timestamp
							Date timestamp = null;
							Object otime = reading.get("last_communication_time");

							if (otime instanceof String) {
								String stime = (String) otime;

								// Shorter strings cannot hold the 19-character date-time, so they
								// leave timestamp null and no output is made.
								if (stime.length() >= 19) {
									try {
										if (!stime.endsWith("Z")) {
											// The offset is everything from the last '+', so
											// "...T10:00:00+02:00" gives "+02:00" and the zone ID
											// "GMT+02:00".
											int toffset =  stime.lastIndexOf('+');
											String tz = "";

											if (toffset > 0) {
												tz = stime.substring(toffset, stime.length());
											} else {
												// Without a '+', the last '-' is used; for
												// "...-05:00" this yields "-05:00" and the zone ID
												// "GMT-05:00".
												toffset =  stime.lastIndexOf('-');
												if (toffset > 0) {
													tz = stime.substring(toffset, stime.length());
												}
											}

											// The zone is set on the shared formatter; a time ending
											// in "Z" sets it back to UTC.
											df.setTimeZone(TimeZone.getTimeZone(new StringBuilder("GMT").append(tz).toString()));
										} else {
											df.setTimeZone(TimeZone.getTimeZone("UTC"));
										}

										timestamp = df.parse(stime.substring(0, 19));
									} catch (Exception e) {
										LOGGER.error(new StringBuilder("Invalid date format: ").append(stime.substring(0, 19)).toString());
									}
								}
							}

							// Convert the power
							if (timestamp != null) {
								// The power field name comes from the "power" property and
								// defaults to "instant_power" when that property is not set.
								String key = (String) properties.get("power");
								if (key == null) {
									key = "instant_power";
								}

								Object p = reading.get(key);
								Output output = null;

								// JSON numbers arrive as Double or Long; a Double is truncated, so
								// 1234.7 becomes 1234, and any other type yields no output.
								if (p instanceof Double) {
									Double v = (Double) p;
									output = new Output();
									output.time = timestamp;
									output.power = v.intValue();
									output.useEnergy = true;
									// energy and energy_change are both set to -1 while useEnergy
									// is true.
									output.energy_change = -1;
									output.energy = -1;
									outputs.add(output);
								} else if (p instanceof Long) {
									Long v = (Long) p;
									output = new Output();
									output.time = timestamp;
									output.power = v.intValue();
									output.useEnergy = true;
									output.energy_change = -1;
									output.energy = -1;
									outputs.add(output);
								}

								// Add extended data
								if (output != null) {
									// Voltage is read from the same section as power and is used
									// only when the value is a Double; a whole-number voltage is
									// ignored.
									String vkey = (String) properties.get("voltage");
									if (vkey != null && vkey.length() > 0) {
										Object ovolt = reading.get(vkey);

										if (ovolt instanceof Double) {
											output.voltage = (Double) ovolt;
										}
									}

									if (v7key != null) {
										// Extra values are looked up from the top-level object,
										// not from this section, so they can come from any section
										// of the payload.
										addExtendedData(output, v7key, jsonObject, 7);
									}

									if (v8key != null) {
										addExtendedData(output, v8key, jsonObject, 8);
									}

									if (v9key != null) {
										addExtendedData(output, v9key, jsonObject, 9);
									}

									if (v10key != null) {
										addExtendedData(output, v10key, jsonObject, 10);
									}

									if (v11key != null) {
										addExtendedData(output, v11key, jsonObject, 11);
									}

									if (v12key != null) {
										addExtendedData(output, v12key, jsonObject, 12);
									}
								}
							}
						}

					} else if (sensor.direction == IMPORT) {
						// Use the load values
						if (jsonObject.containsKey("load")) {
							JSONObject reading = (JSONObject) jsonObject.get("load");

							// Convert the timestamp
							Date timestamp = null;
							Object otime = reading.get("last_communication_time");

							if (otime instanceof String) {
								String stime = (String) otime;

								if (stime.length() >= 19) {
									try {
										if (!stime.endsWith("Z")) {
											int toffset =  stime.lastIndexOf('+');
											String tz = "";

											if (toffset > 0) {
												tz = stime.substring(toffset, stime.length());
											} else {
												toffset =  stime.lastIndexOf('-');
												if (toffset > 0) {
													tz = stime.substring(toffset, stime.length());
												}
											}

											// This also changes the shared formatter's zone, which
											// stays in effect until the next timestamp is parsed.
											df.setTimeZone(TimeZone.getTimeZone(new StringBuilder("GMT").append(tz).toString()));
										} else {
											df.setTimeZone(TimeZone.getTimeZone("UTC"));
										}

										timestamp = df.parse(stime.substring(0, 19));
									} catch (Exception e) {
										LOGGER.error(new StringBuilder("Invalid date format: ").append(stime.substring(0, 19)).toString());
									}
								}
							}

							// Convert the power
							if (timestamp != null) {
								String key = (String) properties.get("power");
								if (key == null) {
									key = "instant_power";
								}

								Object p = reading.get(key);
								Output output = null;

								if (p instanceof Double) {
									Double v = (Double) p;
									output = new Output();
									output.time = timestamp;
									output.power = v.intValue();
									output.useEnergy = true;
									output.energy_change = -1;
									output.energy = -1;
									outputs.add(output);
								} else if (p instanceof Long) {
									Long v = (Long) p;
									output = new Output();
									output.time = timestamp;
									output.power = v.intValue();
									output.useEnergy = true;
									output.energy_change = -1;
									output.energy = -1;
									outputs.add(output);
								}

								// Add extended data
								if (output != null) {
									String vkey = (String) properties.get("voltage");
									if (vkey != null && vkey.length() > 0) {
										Object ovolt = reading.get(vkey);

										if (ovolt instanceof Double) {
											output.voltage = (Double) ovolt;
										}
									}

									if (v7key != null) {
										addExtendedData(output, v7key, jsonObject, 7);
									}

									if (v8key != null) {
										addExtendedData(output, v8key, jsonObject, 8);
									}

									if (v9key != null) {
										addExtendedData(output, v9key, jsonObject, 9);
									}

									if (v10key != null) {
										addExtendedData(output, v10key, jsonObject, 10);
									}

									if (v11key != null) {
										addExtendedData(output, v11key, jsonObject, 11);
									}

									if (v12key != null) {
										addExtendedData(output, v12key, jsonObject, 12);
									}
								}
							}
						}
					}
				} else {
					// Reached when JSONValue.parse returns null, which the library does for input
					// it cannot parse.
					LOGGER.info(new StringBuilder("Data is empty [").append(data).append("]").toString());
				}
			} catch (Exception e) {
				LOGGER.error(new StringBuilder("Could not read data [").append(data).append("]").toString(), e);
			}

			return outputs;
		}

		/**
		 * Reads the value at key from json and stores it in the output slot chosen by param, e.g.
		 * key "load.frequency" with param 9 sets v9 from json["load"]["frequency"].
		 */
		private void addExtendedData(Output output, String key, JSONObject json, int param) {
			String[] parts = key.split("\\.");
			// Keys without exactly one dot, or naming an absent section, are skipped and leave the
			// output unchanged.
			if (parts != null && parts.length == 2 && json.containsKey(parts[0])) {
				JSONObject o = (JSONObject) json.get(parts[0]);

				Object p = o.get(parts[1]);
				// Long values are widened to double so both numeric forms end in the same double
				// slot.
				if (p instanceof Long) {
					Long v = (Long) p;

					// Only params 7 to 12 map to a slot; any other number stores nothing.
					if (param == 7) {
						output.v7 = (double) v;
					} else if (param == 8) {
						output.v8 = (double) v;
					} else if (param == 9) {
						output.v9= (double) v;
					} else if (param == 10) {
						output.v10 = (double) v;
					} else if (param == 11) {
						output.v11= (double) v;
					} else if (param == 12) {
						output.v12 = (double) v;
					}
				} else if (p instanceof Double) {
					Double v = (Double) p;
					if (param == 7) {
						output.v7 = v;
					} else if (param == 8) {
						output.v8 = v;
					} else if (param == 9) {
						output.v9 = v;
					} else if (param == 10) {
						output.v10 = v;
					} else if (param == 11) {
						output.v11 = v;
					} else if (param == 12) {
						output.v12 = v;
					}
				}
			}
		}
	}
}
