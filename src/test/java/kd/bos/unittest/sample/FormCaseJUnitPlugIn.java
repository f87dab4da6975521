/*
 * Keeps the view it is given and publishes its page id in a volatile static field, so other
 * threads see the latest id. The one test checks a list view's bill form id and first row name, or
 * else the form's status field.
 */
package kd.bos.unittest.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.form.IFormView;
import kd.bos.form.unittest.IJUnitTestPlugIn;
import kd.bos.list.IListView;

/** A user's plug-in of a form-bound case: reads what the opened form loaded. */
public class FormCaseJUnitPlugIn implements IJUnitTestPlugIn {
	public static volatile String lastPageId;
	private IFormView view;

	@Override
	public void Initialize(IFormView formView) {
		view = formView;
		lastPageId = formView.getPageId();
	}

	@Test
	public void readsLoadedData() {
		if (view instanceof IListView) {
			assertTrue(((IListView) view).getBillFormId().equals("ut_test_bill"));
			assertEquals("Tom", ((kd.bos.mvc.list.ListView) view).getBillList().getRows().get(0).getName());
		} else {
			assertEquals("loaded", view.getModel().getValue("status"));
		}
	}
}
