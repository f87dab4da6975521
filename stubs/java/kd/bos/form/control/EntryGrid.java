// Stand-in for the platform: the grid of an entry, with its hyperlink and row listeners and
// column settings.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {
	private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
	private final List<RowClickEventListener> rowListeners = new ArrayList<>();
	private final Map<String, Map<String, Object>> columnProperties = new HashMap<>();

	public void addHyperClickListener(HyperLinkClickListener listener) {
		if (!hyperListeners.contains(listener)) {
			hyperListeners.add(listener);
		}
	}

	public List<HyperLinkClickListener> getHyperListeners() {
		return hyperListeners;
	}

	public void addRowClickListener(RowClickEventListener listener) {
		if (!rowListeners.contains(listener)) {
			rowListeners.add(listener);
		}
	}

	public void setColumnProperty(String key, String property, Object value) {
		columnProperties.computeIfAbsent(key, k -> new HashMap<>()).put(property, value);
	}

	public Object getColumnProperty(String key, String property) {
		Map<String, Object> column = columnProperties.get(key);
		return column == null ? null : column.get(property);
	}

	public void clearEntryState() {
		columnProperties.clear();
	}
}
