// Stand-in for the platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private LocaleString caption;
	private boolean mustInput;

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public boolean isMustInput() {
		return mustInput;
	}
}
