package kd.bos.unittest.sample;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The test bill's own plug-in: marks new data as loaded and greets on its buttons. */
public class TestBillPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		addClickListeners("btnhello", "btncheck");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		getModel().setValue("status", "loaded");
	}

	@Override
	public void click(EventObject evt) {
		if ("btnhello".equals(((Control) evt.getSource()).getKey())) {
			getView().showSuccessNotification("你好," + getModel().getValue("name"));
		} else {
			getView().showSuccessNotification("已记录 " + getModel().getValue("remark"));
		}
	}
}
