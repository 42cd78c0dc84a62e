package org.ixlavia.integration.reader;

import org.ixlavia.integration.APartTestBase;

/**
 * Runs the part through the start: each time moved by its own section's offset, the energy fields
 * and v7 left empty.
 */
public class PowerwallLogReaderTest extends APartTestBase {
	@Override
	protected String[] expectedLines() {
		return new String[] { "2026-12-17 01:00:00,1234,,,230.5,,,,,,", "2026-12-17 16:00:00,2000,,,231.5,,,,,," };
	}
}
