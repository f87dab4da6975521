// Stand-in for the platform: the business clouds (id, number, name).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

public class BizCloudServiceHelp {
	public static DynamicObjectCollection getAllBizClouds() {
		return ORM.create().query("bos_devportal_bizcloud", null);
	}
}
