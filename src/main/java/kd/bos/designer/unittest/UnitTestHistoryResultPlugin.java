/*
 * Fills a history entry of test results: each row's raw "testresult" text is copied to
 * "testresultlarge_tag", while "testresultlarge" gets a one-line summary. Closing the form skips
 * the unsaved-change check.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UnitTestHistoryResultPlugin extends AbstractFormPlugin implements ClickListener {

	public static final String KEY_ENTRY_TEST_RESULT = "entryentity";

	@Override
	public void initialize() {
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		e.setCheckDataChange(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		int count = getModel().getEntryRowCount(KEY_ENTRY_TEST_RESULT);
		for (int i = 0; i < count; i++) {
			String msg = (String) getModel().getValue("testresult", i);
			getModel().setValue("testresultlarge", getMessageFromResult(msg), i);
			getModel().setValue("testresultlarge_tag", msg, i);
		}
	}

	/**
	 * A first line other than the localized success text or a single space counts as failure. For
	 * example, "AssertionError: x\n at ..." becomes the failure label followed by "AssertionError:
	 * x". Otherwise the full text is returned.
	 */
	private Object getMessageFromResult(Object result) {
		String strRet = (String) result;
		Object ret = null;
		String[] s = strRet.split("\n");

		if (s.length >= 1 && !s[0]
				.equalsIgnoreCase(ResManager.loadKDString("执行成功", "UnitTestHistoryResultPlugin_0", "bos-unittest"))
				&& !s[0].equals(" ")) {
			// 失败
			ret = ResManager.loadKDString("失敗（请点击右侧查看详情）：", "UnitTestHistoryResultPlugin_1", "bos-unittest");
			ret = ret + s[0];
		} else {
			ret = strRet;
		}
		return ret;
	}
}
