/*
 * Drives the plan tree of a stored HTTP greeting case that has two data-source rows. The tree is
 * opened from the case's detail form, and each clicked node fills its own fields in the tree
 * form's model. Params, an assertion and an extractor are edited, a trial run reports per-row
 * results, and saving asks whether to drop disabled samplers. The tree is then reopened to check
 * what was stored and run again. Helpers find nodes below the focused root and click them by
 * parent id and id.
 */
package kd.bos.designer.unittest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unittest.TestData;

/** The HTTP plan tree of a case: its nodes, their panels and edits, save and trial runs. */
public class UnitTestHTTPTreePluginTest {

	/** The case's edit form opened from the list, and its plan tree opened from there. */
	private static FormView openTree(Object pk) {
		// Opens the detail form by primary key; its jmxdetail button then opens the plan tree as a
		// child form.
		BillShowParameter bill = new BillShowParameter();
		bill.setFormId("ide_unit_test_detail");
		bill.setPkId(pk);
		FormView detail = TestData.show(bill);
		detail.click("jmxdetail");
		return detail.getChild("unit_httpdetailtree");
	}

	private static TreeNode root(FormView tree) {
		TreeView control = tree.getControl("treeview");
		// The tree opens focused on its root, so the focus node's id from the tree state locates
		// the root.
		return control.getNode((String) control.getTreeState().getFocusNode().get("id"));
	}

	private static void click(FormView tree, TreeNode node) {
		((TreeView) tree.getControl("treeview")).treeNodeClick(node.getParentid(), node.getId());
	}

	private static String last(FormView view) {
		return view.getMessages().get(view.getMessages().size() - 1);
	}

	/**
	 * Each data row carries an extra who column with a fixed value, to check that extra columns
	 * map to the grid's second text field with the column name as header.
	 */
	private static HashMap<String, String> row(String sq, String name) {
		HashMap<String, String> row = new HashMap<>();
		row.put("sq", sq);
		row.put("name", name);
		row.put("who", "客人");
		return row;
	}

	@Test
	public void nodesShowTheirPartsAndEditsAreSavedAndRun() {
		TestData.reset();
		Object pk = TestData.storeGreetCase(TestData.app("ut_app", "单测应用"), Arrays.asList(row("1", "Tom"), row("2", "Amy")));

		FormView tree = openTree(pk);
		IDataModel model = tree.getModel();
		TreeNode group = root(tree).getChildren().get(0);
		click(tree, group);
		assertEquals("问候", model.getValue("groupname"));
		TreeNode kase = group.getChildren().get(0);
		click(tree, kase);
		assertEquals("问候", model.getValue("casename"));
		// Both stored rows appear: textfield1 holds the name column and textfield2 the who column.
		assertEquals(2, model.getEntryRowCount("datasrouceentry"));
		Map<?, ?> header = (Map<?, ?>) ((EntryGrid) tree.getControl("datasrouceentry")).getColumnProperty("textfield2", "header");
		assertEquals("who", header.get("zh_CN"));
		assertEquals("客人", model.getValue("textfield2", 1));
		assertEquals("Amy", model.getValue("textfield1", 1));

		List<TreeNode> samplers = kase.getChildren();
		TreeNode hello = samplers.get(0);
		click(tree, hello);
		assertEquals("params", model.getValue("paramname", 1));
		// Adds a space inside the empty args array so the value differs from the stored one; the
		// reload later proves this edit was saved.
		String params = ((String) model.getValue("paramvalue", 1)).replace("\"args\":[]", "\"args\":[ ]");
		model.setValue("paramvalue", params, 1);
		// Disabling prefixes the node text with the disabled mark, and enabling removes it.
		tree.click("disable");
		assertEquals("(禁)问候", ((TreeView) tree.getControl("treeview")).getNode(hello.getId()).getText());
		tree.click("enable");
		assertEquals("问候", ((TreeView) tree.getControl("treeview")).getNode(hello.getId()).getText());
		click(tree, hello.getChildren().get(0));
		assertEquals("你好,", model.getValue("assertfield1", 0));
		// The assertion text is cleared and then set, and the reload later shows the last value
		// was kept.
		model.setValue("assertfield1", "", 0);
		model.setValue("assertfield1", "你好", 0);
		click(tree, hello.getChildren().get(1));
		assertEquals("greeted", model.getValue("refname", 0));
		// The extractor's regular expression captures two word characters after the greeting text
		// in the response content.
		model.setValue("regularexpression", "\"content\":\"你好,(\\w{2})", 0);

		// The trial run uses the unsaved edits, returns nine result rows and names the failing row
		// in its message.
		tree.click("buttonap");
		assertEquals("message: 试跑完成！执行结果：第9行存在失败！！！！\n", last(tree));
		assertEquals(9, model.getEntryRowCount("entryresult"));
		// The second sampler is disabled before saving. Answering No keeps it in the stored plan,
		// where its text 记录 is still found. Answering Yes drops it.
		click(tree, samplers.get(1));
		tree.click("disable");
		tree.click("datasave");
		tree.answerConfirm(MessageBoxResult.No);
		// jmxcontext is stored URL-encoded, so it is decoded as UTF-8 before searching.
		String plan = URLDecoder.decode(BusinessDataServiceHelper.loadSingle(pk, "ide_unit_test_detail").getString("jmxcontext"), StandardCharsets.UTF_8);
		assertTrue(plan, plan.contains("记录"));
		tree.click("datasave");
		tree.answerConfirm(MessageBoxResult.Yes);
		plan = URLDecoder.decode(BusinessDataServiceHelper.loadSingle(pk, "ide_unit_test_detail").getString("jmxcontext"), StandardCharsets.UTF_8);
		assertFalse(plan, plan.contains("记录"));

		// After reopening, one sampler is left and every edit was stored. The trial run now
		// succeeds fully with seven result rows, two fewer than before the sampler was dropped.
		tree = openTree(pk);
		model = tree.getModel();
		kase = root(tree).getChildren().get(0).getChildren().get(0);
		assertEquals(1, kase.getChildren().size());
		hello = kase.getChildren().get(0);
		click(tree, hello);
		assertEquals(params, model.getValue("paramvalue", 1));
		click(tree, hello.getChildren().get(0));
		assertEquals("你好", model.getValue("assertfield1", 0));
		assertEquals("ShowNotificationMsg", model.getValue("assertfield2", 0));
		click(tree, hello.getChildren().get(1));
		assertEquals("\"content\":\"你好,(\\w{2})", model.getValue("regularexpression", 0));
		tree.click("buttonap");
		assertEquals("message: 试跑完成！执行结果：全部成功！！！", last(tree));
		assertEquals(7, model.getEntryRowCount("entryresult"));
		assertTrue(tree.isVisible("entryresult"));
	}
}
