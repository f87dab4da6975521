package kd.bos.unittest.sample;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A user's JUnit plug-in whose test takes a while. */
public class SlowJUnitPlugIn {
	@Test
	public void waits() throws InterruptedException {
		Thread.sleep(1500);
		assertTrue(true);
	}
}
