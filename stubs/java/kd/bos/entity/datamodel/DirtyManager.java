// Stand-in for the platform: whether a form's data has unsaved changes.
package kd.bos.entity.datamodel;

public class DirtyManager {
	private final AbstractFormDataModel model;

	public DirtyManager(AbstractFormDataModel model) {
		this.model = model;
	}

	public void setBizChanged(boolean changed) {
		model.setDataChanged(changed);
	}

	public boolean isBizChanged() {
		return model.isDataChanged();
	}
}
