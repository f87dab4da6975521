/*
 * Exercises the response-assertion and regex-extraction logic of AnalysisResponseBody against a
 * fixed body, along with the shared matcher and label helpers. Assertion tests build an
 * AssertController whose type is a bit mask: one mode (MATCH, CONTAINS, EQUALS or SUBSTRING) plus
 * optional NOT and OR flags. They run it through checkMatchTypeAndAnalysis and read pass or fail
 * from the single key in the returned map.
 */
package kd.bos.form.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Matcher;
import org.junit.Test;

public class AnalysisResponseBodyTest {
	/**
	 * Flags combine with |, so CONTAINS|NOT is 6, and the controller receives the type as its
	 * decimal string.
	 */
	private static final int MATCH = 1, CONTAINS = 2, NOT = 4, EQUALS = 8, SUBSTRING = 16, OR = 32;
	private static final String BODY = "status ok id=42";

	/**
	 * Returns true when the result map holds a success key. The size check means the map must
	 * carry exactly one of success or fail, and the map's text becomes the assertion message when
	 * it does not.
	 */
	private static boolean passes(int type, String... expressions) {
		AssertController controller = new AssertController();
		controller.setAssertion_test_type(String.valueOf(type));
		controller.setAsserion_test_strings(Arrays.asList(expressions));
		Map<String, Object> result = new AnalysisResponseBody().checkMatchTypeAndAnalysis(controller, BODY);
		assertEquals(result.toString(), 1, result.size());
		return result.containsKey("success");
	}

	@Test
	public void eachModeWithNotAndOrFlags() {
		int[][] modes = {{CONTAINS}, {MATCH}, {EQUALS}, {SUBSTRING}};
		// Each hit[i] is chosen to satisfy its paired mode on BODY: a partial regex for CONTAINS,
		// a regex spanning the whole body for MATCH, the exact body for EQUALS and a plain
		// fragment for SUBSTRING.
		String[] hit = {"id=\\d+", "status.*", BODY, "ok id"};
		for (int i = 0; i < modes.length; i++) {
			int mode = modes[i][0];
			String miss = "absent";
			assertTrue(passes(mode, hit[i]));
			// Without OR every expression must match, so one miss fails the check. With OR a
			// single match is enough. NOT requires that none match, and NOT|OR requires that at
			// least one misses.
			assertTrue(!passes(mode, hit[i], miss));
			assertTrue(passes(mode | OR, miss, hit[i]));
			assertTrue(!passes(mode | OR, miss, miss));
			assertTrue(passes(mode | NOT, miss));
			assertTrue(!passes(mode | NOT, miss, hit[i]));
			assertTrue(passes(mode | NOT | OR, hit[i], miss));
			assertTrue("NOT+OR fails when every expression matches", !passes(mode | NOT | OR, hit[i], hit[i]));
		}
		// A null controller is answered with a fail entry rather than an exception.
		assertTrue(new AnalysisResponseBody().checkMatchTypeAndAnalysis(null, BODY).containsKey("fail"));
	}

	@Test
	public void regexExtractorTemplateMatchNumberAndDefault() {
		RegularController controller = new RegularController();
		controller.setRegexExtractor_refname("ref");
		// Group 1 captures the word and group 2 the digits, and the template $2$-$1$ swaps them
		// around a dash, so the first match id=42 gives 42-id.
		controller.setRegexExtractor_regex("(\\w+)=(\\d+)");
		controller.setRegexExtractor_template("$2$-$1$");
		controller.setRegexExtractor_default("none");
		controller.setRegexExtractor_match_number("1");
		AnalysisResponseBody analysis = new AnalysisResponseBody();
		assertEquals("42-id", analysis.analysisRegexExtractor("a id=42 b x=7", controller).get("refName"));
		// Match number 2 picks the second match, x=7, giving 7-x. When the text has no match at
		// all, the default none comes back under refName.
		controller.setRegexExtractor_match_number("2");
		assertEquals("7-x", analysis.analysisRegexExtractor("a id=42 b x=7", controller).get("refName"));
		assertEquals("none", analysis.analysisRegexExtractor("nothing here", controller).get("refName"));
	}

	@Test
	public void matcherKeepsItsMatchWhileAnotherThreadMatches() throws Exception {
		// The matcher keeps its last match. The other thread asks for its own instance and matches
		// id=7, yet this thread must still read 42, which holds only if the instance is not shared
		// across threads.
		Perl5Matcher matcher = JMeterUtils.getPerl5MatcherInstance();
		Pattern pattern = JMeterUtils.getPatternCacheLRUInstance().getPattern("id=(\\d+)");
		assertTrue(matcher.contains("id=42", pattern));
		Thread other = new Thread(() -> JMeterUtils.getPerl5MatcherInstance().contains("id=7", pattern));
		other.start();
		other.join();
		assertEquals("42", matcher.getMatch().group(1));
	}

	@Test
	public void assertionTypeLabels() {
		JmeterSrcForResponseAssertion labels = JmeterSrcForResponseAssertion.getJmeterSrcForResponseAssertionSingleton();
		// A label names the mode, then appends one suffix for NOT and another for OR, in that
		// order. With both EQUALS and MATCH set, only Equals is named, and a type of 0 yields the
		// failure text.
		assertEquals("Contains 并取反", labels.convertTypeToString(CONTAINS | NOT));
		assertEquals("Substring 并取反 并或者", labels.convertTypeToString(SUBSTRING | NOT | OR));
		assertEquals("Equals", labels.convertTypeToString(EQUALS | MATCH));
		assertEquals("模式类型匹配失败", labels.convertTypeToString(0));
	}
}
