// Stand-in for the platform: the view of an opened form.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.upload.UploadOption;

public interface IFormView {
	String getPageId();

	String getFormId();

	FormShowParameter getFormShowParameter();

	IFormView getParentView();

	IDataModel getModel();

	<T extends Control> T getControl(String key);

	<T> T getService(Class<T> type);

	void showForm(FormShowParameter parameter);

	void close();

	void returnDataToParent(Object data);

	void showMessage(String message);

	void showMessage(String message, String detail, MessageTypes type);

	void showErrMessage(String errorTitle, String errorInfo);

	void showErrorNotification(String message);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

	void showUpload(UploadOption option, String controlKey);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void updateView();

	void updateView(String key);

	void sendFormAction(IFormView view);

	void openUrl(String url);

	void download(String url);
}
