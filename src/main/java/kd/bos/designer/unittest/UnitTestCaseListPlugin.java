/*
 * Filters the unit test case list by framework type, based on the "isJunitMenu" custom param the
 * list was opened with.
 */
package kd.bos.designer.unittest;

import java.util.Map;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class UnitTestCaseListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null && !customParams.isEmpty()) {
            Object param = customParams.get("isJunitMenu");
            if (param != null) {
                boolean isJunitMenu = Boolean.parseBoolean(param.toString());
                // Boolean.parseBoolean on the string form means only "true" (in any case) selects
                // "0"; any other non-null value, such as "yes", selects "1". Without the param no
                // filter is added and all cases are listed.
                String testFrameType = "0";
                if (!isJunitMenu) {
                    testFrameType = "1";
                }
                QFilter qFilter = QFilter.of("framechose=?", testFrameType);
                e.addCustomQFilter(qFilter);
            }
        }
        super.setFilter(e);
    }
}
