/*
 * Checks TimeFormatter.format on millisecond inputs: a negative input gives 0:00, and an hour
 * field appears from one hour on.
 */
package com.mivovik.audiomp3babysharkoffline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
	@Test
	public void formatsMinutesThenHoursAndClampsNegatives() {
		assertEquals("0:00", TimeFormatter.format(-1));
		// The leftover 999 ms are dropped, so 65999 ms reads as 65 s, which is 1:05.
		assertEquals("1:05", TimeFormatter.format(65999));
		assertEquals("59:59", TimeFormatter.format(3599000));
		assertEquals("1:00:05", TimeFormatter.format(3605000));
	}
}
