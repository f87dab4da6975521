// Stand-in for the platform: base of list plug-ins; setFilter adds the list's filters.
package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
	public void setFilter(SetFilterEvent e) {
	}
}
