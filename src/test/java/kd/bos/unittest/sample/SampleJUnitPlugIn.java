package kd.bos.unittest.sample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A user's JUnit plug-in: two passing tests. */
public class SampleJUnitPlugIn {
	@Test
	public void adds() {
		assertEquals(4, 2 + 2);
	}

	@Test
	public void joins() {
		assertEquals("ab", "a" + "b");
	}
}
