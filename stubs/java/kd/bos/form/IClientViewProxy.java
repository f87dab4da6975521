// Stand-in for the platform: sends actions to the client of a page.
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String action, Object param);
}
