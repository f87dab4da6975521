/*
 * Binds btn_test and, on its click, runs doTest, which reads the txt_name field from the model.
 */
package kd.bos.designer.unittest;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class UnitTestForTestPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void initialize() {
        this.addClickListeners("btn_test");
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The key is matched case-insensitively, so a control keyed "BTN_TEST" would also trigger
        // doTest.
        if("btn_test".equalsIgnoreCase(c.getKey())) {
            doTest();
        }
    }

    private void doTest() {
        String name = (String) this.getModel().getValue("txt_name");
        name += "";
        return;
    }
}
