// Stand-in for the platform: parameters of common forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
	/** A list of that entity's records to pick from (one or many). */
	public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
		ListShowParameter parameter = new ListShowParameter();
		parameter.setFormId("bos_list");
		parameter.setBillFormId(formId);
		parameter.setMultiSelect(isMultiSelect);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		return parameter;
	}
}
