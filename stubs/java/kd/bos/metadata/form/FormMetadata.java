// Stand-in for the platform: the design metadata of a form, as a list of elements.
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

public class FormMetadata {
	private final List<Object> items = new ArrayList<>();

	public List<Object> getItems() {
		return items;
	}
}
