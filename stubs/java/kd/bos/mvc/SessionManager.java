// Stand-in for the platform: the session's open pages and values.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();
	private final Map<String, IFormView> views = new ConcurrentHashMap<>();
	private final Map<String, String> values = new ConcurrentHashMap<>();
	private boolean requestThread;

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}

	public void put(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}

	public void setRequestThread(boolean requestThread) {
		this.requestThread = requestThread;
	}

	public boolean isRequestThread() {
		return requestThread;
	}
}
