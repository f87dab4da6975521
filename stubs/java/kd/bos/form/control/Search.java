// Stand-in for the platform: a search box.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> listeners = new ArrayList<>();

	public void addEnterListener(SearchEnterListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** The user searches a text. */
	public void search(String text) {
		for (SearchEnterListener listener : new ArrayList<>(listeners)) {
			listener.search(new SearchEnterEvent(this, text));
		}
	}
}
