// Stand-in for the platform: the portal (home page) form, system property kd.portal.form.
package kd.bos.servicehelper.portal;

public class PortalMainFormServiceHelper {
	public static String getOldPortalForm() {
		return System.getProperty("kd.portal.form", "bos_portal_main");
	}
}
