/*
 * Dialog where the user picks a level; on OK it returns the model's "level" value to the parent
 * and closes.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UnitTestCaseSetupLevelPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String KEY_LEVEL = "level";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The key is compared without regard to case. A null level, when nothing is chosen, is
        // returned as it is.
        if (BTN_OK.equalsIgnoreCase(key)) {
            Object selectedValue = this.getModel().getValue(KEY_LEVEL);
            this.getView().returnDataToParent(selectedValue);
            this.getView().close();
        }
    }
}
