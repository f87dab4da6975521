// Stand-in for the platform: hears searches.
package kd.bos.form.control.events;

public interface SearchEnterListener {
	default void search(SearchEnterEvent evt) {
	}
}
