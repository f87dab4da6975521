/*
 * Messages of the test runner, formatted with MessageFormat; an unknown key is returned with its
 * arguments appended.
 */
package kd.bos.form.unittest;

import java.text.MessageFormat;
import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;

public class KDUnitTestMessages {

	public static String getFormattedString(String key, Object[] args) {
		if ("KDUnitTestRunner.error.invalidloader".equals(key)) {
			return MessageFormat.format(ResManager.loadKDString("无法创建测试加载器 {0}:\r\n{1}", "KDUnitTestMessages_0", "bos-unittest"), args);
		}
		return key + Arrays.toString(args);
	}
}
