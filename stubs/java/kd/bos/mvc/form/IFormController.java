// Stand-in for the platform: the controller of an opened page.
package kd.bos.mvc.form;

public interface IFormController {
	void destory();
}
