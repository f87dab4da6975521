// Stand-in for the platform: the editor of a combo field, with its items.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
	private List<ComboItem> comboItems = new ArrayList<>();

	public void setComboItems(List<ComboItem> comboItems) {
		this.comboItems = comboItems;
	}

	public List<ComboItem> getComboItems() {
		return comboItems;
	}
}
