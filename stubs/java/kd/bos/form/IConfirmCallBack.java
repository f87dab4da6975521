// Stand-in for the platform: hears the answer to a confirm.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
	default void confirmCallBack(MessageBoxClosedEvent evt) {
	}
}
