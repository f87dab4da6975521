// Stand-in for the platform: a button; clicking it runs the operation it is bound to, and files
// can be uploaded to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;
import kd.bos.mvc.form.FormView;

public class Button extends Control {
	private final List<UploadListener> uploadListeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		if (!uploadListeners.contains(listener)) {
			uploadListeners.add(listener);
		}
	}

	public List<UploadListener> getUploadListeners() {
		return uploadListeners;
	}

	public void click() {
		((FormView) view).click(key);
	}
}
