// Stand-in for the platform: the cache of a page; every PageCache of one page id shares it.
package kd.bos.mvc.cache;

import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

public class PageCache implements IPageCache {
	private final Map<String, String> store;

	public PageCache(String pageId) {
		this.store = SessionManager.getCurrent().getPageCacheStore(pageId);
	}

	@Override
	public String get(String key) {
		return store.get(key);
	}

	@Override
	public void put(String key, String value) {
		if (value == null) {
			store.remove(key);
		} else {
			store.put(key, value);
		}
	}

	@Override
	public void remove(String key) {
		store.remove(key);
	}
}
