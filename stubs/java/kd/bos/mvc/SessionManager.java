// Stand-in for the platform: the session: its open pages, their caches and session values.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
	private static final SessionManager CURRENT = new SessionManager();
	private final Map<String, IFormView> views = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> pageCaches = new ConcurrentHashMap<>();
	private final Map<String, String> values = new ConcurrentHashMap<>();
	private volatile boolean requestThread;

	public static SessionManager getCurrent() {
		return CURRENT;
	}

	public IFormView getView(String pageId) {
		return pageId == null ? null : views.get(pageId);
	}

	public void addView(String pageId, IFormView view) {
		views.put(pageId, view);
	}

	public void removeView(String pageId) {
		views.remove(pageId);
		pageCaches.remove(pageId);
	}

	public Map<String, String> getPageCacheStore(String pageId) {
		return pageCaches.computeIfAbsent(pageId, id -> new ConcurrentHashMap<>());
	}

	public void put(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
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
