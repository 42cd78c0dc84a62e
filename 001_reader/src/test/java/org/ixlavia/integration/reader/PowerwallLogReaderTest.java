package org.ixlavia.integration.reader;

import org.ixlavia.integration.APartTestBase;

/**
 * Runs the part through the start: each time moved by its own section's offset, the decimal power
 * truncated, voltage and v7 filled, energy -1.
 */
public class PowerwallLogReaderTest extends APartTestBase {
	@Override
	protected String[] expectedLines() {
		return new String[] { "2026-12-17 01:00:00,1234,-1,-1,230.5,-500.0,,,,,", "2026-12-17 16:00:00,2000,-1,-1,231.5,-500.0,,,,," };
	}
}
