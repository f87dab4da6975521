// Stand-in for the platform: hears uploads to a control.
package kd.bos.form.control.events;

public interface UploadListener {
	default void upload(UploadEvent evt) {
	}
}
