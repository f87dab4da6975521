// Stand-in for the platform: the start example. It boots the host, stores the case given on the
// command line (number, plug-in class) through the module's entity, runs it through the
// module's UnitTestService and prints the result JSON.
package kd.bos.framework;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.unittest.UnitTestService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class HostExample {
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: HostExample <case number> <plug-in class>");
			System.exit(2);
		}
		Host.boot();
		DynamicObject kase = BusinessDataServiceHelper.newDynamicObject("ide_unit_test_detail");
		kase.set("txt_number", args[0]);
		kase.set("multi_txt_name", args[0]);
		kase.set("txt_test_plugin", "{\"value\":[{\"Enabled\":true,\"ClassName\":\"" + args[1] + "\",\"Type\":\"0\"}]}");
		SaveServiceHelper.save(new DynamicObject[] {kase});
		System.out.println(ServiceFactory.getService(UnitTestService.class).testByCaseId(args[0], false));
		System.exit(0);
	}
}
