/*
 * Checks JMXForAnalysis, which parses a JMeter test plan into a JSON array of groups, cases and
 * HTTP samplers, and then turns that JSON back into UnitTestGroup beans. Both calls return a map
 * holding a status flag and a result: the JSON text on success, or a message on failure. The plan
 * is read from the classpath resource /jmx/group.jmx. One test reruns the parse in a child JVM
 * whose default charset is Latin-1.
 */
package kd.bos.form.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class JMXForAnalysisTest {

	/**
	 * Decodes the resource explicitly as UTF-8, so the plan's non-ASCII names reach the tests
	 * intact whatever the platform charset. InputStream.readAllBytes needs Java 9 or later.
	 */
	static String readJmx() throws Exception {
		try (InputStream in = JMXForAnalysisTest.class.getResourceAsStream("/jmx/group.jmx")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void parsesGroupsCasesSamplersAndReadsThemBack() throws Exception {
		HashMap<String, Object> parsed = JMXForAnalysis.analysisJMXFile(new ByteArrayInputStream(readJmx().getBytes(StandardCharsets.UTF_8)));
		assertEquals(Boolean.TRUE, parsed.get("status"));
		// The result is JSON text rather than a parsed object, so it is parsed again to reach the
		// first group.
		JSONObject group = JSONArray.parseArray((String) parsed.get("result")).getJSONObject(0);
		assertEquals("用例分组:订单", group.getString("name"));
		JSONObject kase = group.getJSONArray("unitTestCases").getJSONObject(0);
		assertEquals("测试用例:新增", kase.getString("name"));
		JSONArray proxies = kase.getJSONArray("unitTestHttpProxys");
		assertEquals("the disabled sampler is left out", 1, proxies.size());
		JSONObject proxy = proxies.getJSONObject(0);
		assertEquals("/ierp/form/batchInvokeAction.do", proxy.getJSONObject("invokeMethod").getString("path"));
		assertEquals("8080", proxy.getJSONObject("invokeMethod").getString("port"));
		// JMeter variables such as ${...} are kept verbatim in params, not resolved.
		assertEquals("${tenant_myapp_pageId}", proxy.getJSONObject("params").getString("pageId"));
		assertEquals("bos", proxy.getJSONObject("params").getString("appId"));
		JSONObject assertion = proxy.getJSONArray("assertController").getJSONObject(0);
		// The assertion type keeps its JMeter bit value as a string; 16 is SUBSTRING in the flag
		// scheme used by AnalysisResponseBodyTest.
		assertEquals("16", assertion.getString("assertion_test_type"));
		assertEquals("\"a\":\"showForm\"", assertion.getJSONArray("asserion_test_strings").getString(0));
		assertEquals("billPageId", proxy.getJSONArray("regularController").getJSONObject(0).getString("regexExtractor_refname"));

		// The round trip is fed the exact JSON string that the parse produced.
		HashMap<String, Object> beans = JMXForAnalysis.jsonToUnitTestGroupBean((String) parsed.get("result"));
		assertEquals(Boolean.TRUE, beans.get("status"));
		@SuppressWarnings("unchecked")
		UnitTestHttpProxy bean = ((List<UnitTestGroup>) beans.get("result")).get(0).getUnitTestCases().get(0).getUnitTestHttpProxys().get(0);
		assertEquals("保存", bean.getName());
		assertEquals("localhost", bean.getInvokeMethod().getDomain());
		assertEquals("$1$", bean.getRegularController().get(0).getRegexExtractor_template());
	}

	/** Run in a JVM whose default charset is not UTF-8; exits 0 when the plan's names survive. */
	public static class ParseUnderLatin1 {
		/**
		 * The exit code carries the outcome to the parent test: 0 only when parsing succeeded and
		 * the group name survived decoding.
		 */
		public static void main(String[] args) throws Exception {
			HashMap<String, Object> parsed = JMXForAnalysis.analysisJMXFile(new ByteArrayInputStream(readJmx().getBytes(StandardCharsets.UTF_8)));
			System.exit(Boolean.TRUE.equals(parsed.get("status")) && ((String) parsed.get("result")).contains("用例分组:订单") ? 0 : 1);
		}
	}

	@Test
	public void readsThePlanAsUtf8WhateverTheDefaultCharset() throws Exception {
		// Starts the same java binary and classpath with file.encoding set to ISO-8859-1, and
		// passes only if the child exits with 0. inheritIO sends the child's output to this test's
		// log.
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=ISO-8859-1",
				"-cp", System.getProperty("java.class.path"), ParseUnderLatin1.class.getName()).inheritIO().start();
		assertEquals(0, child.waitFor());
	}

	@Test
	public void refusesBadlyNamedGroupAndUnreadableJson() throws Exception {
		// Dropping the leading part of the group name breaks the naming rule. Instead of JSON, the
		// parser then reports the offending name followed by its message.
		String bad = readJmx().replace("用例分组:订单", "分组:订单");
		HashMap<String, Object> parsed = JMXForAnalysis.analysisJMXFile(new ByteArrayInputStream(bad.getBytes(StandardCharsets.UTF_8)));
		assertEquals(Boolean.FALSE, parsed.get("status"));
		assertEquals("分组:订单:用例分组命名不规范", parsed.get("result"));
		assertFalse((Boolean) JMXForAnalysis.jsonToUnitTestGroupBean("{not json").get("status"));
		// A document with no groups yields an empty map rather than a false status.
		assertTrue(JMXForAnalysis.analysisJMXFile(new ByteArrayInputStream("<a><b/></a>".getBytes(StandardCharsets.UTF_8))).isEmpty());
	}
}
