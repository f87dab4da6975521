// Stand-in for the platform: the view of an opened form.
package kd.bos.form;

public interface IFormView {
	<T> T getService(Class<T> type);
}
