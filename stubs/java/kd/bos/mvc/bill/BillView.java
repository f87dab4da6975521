// Stand-in for the platform: the view of a bill form; its model is the bill's entity. Besides
// save, the "copy" operation turns the data into a new bill holding the same values.
package kd.bos.mvc.bill;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {

	public BillView(FormShowParameter parameter, JSONObject meta, FormView parent) {
		super(parameter, meta, parameter.getFormId(), parent);
	}

	@Override
	protected void doOperation(String type, OperationResult result) {
		if ("copy".equals(type)) {
			model.setDataEntity(copy(model.getDataEntity()));
		} else {
			super.doOperation(type, result);
		}
	}

	private static DynamicObject copy(DynamicObject source) {
		DynamicObjectType type = source.getDynamicObjectType();
		DynamicObject copy = new DynamicObject(type);
		for (DynamicProperty property : type.getProperties()) {
			if (!"id".equals(property.getName())) {
				copy.set(property.getName(), source.get(property.getName()));
			}
		}
		for (Map.Entry<String, DynamicObjectType> entry : type.getEntries().entrySet()) {
			DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
			for (DynamicObject row : source.getDynamicObjectCollection(entry.getKey())) {
				rows.add(copy(row));
			}
		}
		return copy;
	}
}
