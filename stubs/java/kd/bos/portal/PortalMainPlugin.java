// Stand-in for the platform: the portal (home) page; when loaded it shows the user's apps
// (tenant_myapp) inside it.
package kd.bos.portal;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PortalMainPlugin extends AbstractFormPlugin {
	@Override
	public void afterBindData(EventObject e) {
		FormShowParameter apps = new FormShowParameter();
		apps.setFormId("tenant_myapp");
		apps.getOpenStyle().setShowType(ShowType.InContainer);
		getView().showForm(apps);
	}
}
