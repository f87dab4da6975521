package kd.bos.mservice.form.unittest;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.framework.lifecycle.Service;
import kd.bos.service.ServiceFactory;
import kd.bos.unittest.TestData;
import kd.bos.util.EncryptUtils;

public class SetAppSecuretServiceTest {

	@After
	public void clearSecret() {
		System.clearProperty("devops.unit.appSecuret");
	}

	private static String app() {
		return DB.query(DBRoute.basedata, "select FSYSPWD, FSTATUS, FENABLE from t_open_thirdapps where FID = 440252179639454720", null,
				rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null);
	}

	@Test
	public void registeredServiceSetsTheAppSecretOfEachAccount() throws Exception {
		TestData.reset();
		TestData.sql("update t_open_thirdapps set FSYSPWD = ' ', FSTATUS = 'A', FENABLE = '0'");
		System.setProperty("devops.unit.appSecuret", "s3cret");
		Service service = (Service) ServiceFactory.newInstance(ServiceFactory.registrations().getProperty("lifecycle.SetAppSecuretService"));
		service.start();
		String expected = EncryptUtils.encryptPSW("s3cret") + "|C|1";
		for (int i = 0; i < 100 && !expected.equals(app()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, app());
	}
}
