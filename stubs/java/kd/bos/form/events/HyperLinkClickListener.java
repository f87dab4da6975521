// Stand-in for the platform: hears hyperlink clicks.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	default void hyperLinkClick(HyperLinkClickEvent evt) {
	}
}
