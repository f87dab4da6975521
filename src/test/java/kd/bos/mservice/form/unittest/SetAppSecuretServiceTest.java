/*
 * Starts the registered SetAppSecuretService lifecycle service, then polls one third-party app
 * record until its password, status and enable flag reach the expected values. System properties
 * supply the default secret, a tenant-specific secret and the account list. They are cleared after
 * each test so none leaks into the next.
 */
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
		System.clearProperty("kd.accounts");
		System.clearProperty("t1_devops.unit.appSecuret");
	}

	/**
	 * Reads the three columns of one fixed record joined with |, or returns null when the row is
	 * missing.
	 */
	private static String app() {
		return DB.query(DBRoute.basedata, "select FSYSPWD, FSTATUS, FENABLE from t_open_thirdapps where FID = 440252179639454720", null,
				rs -> rs.next() ? rs.getString(1) + "|" + rs.getString(2) + "|" + rs.getString(3) : null);
	}

	private static void startAndWaitFor(String secret) throws Exception {
		TestData.reset();
		// Resets the columns so that the expected values can only come from the service.
		TestData.sql("update t_open_thirdapps set FSYSPWD = ' ', FSTATUS = 'A', FENABLE = '0'");
		Service service = (Service) ServiceFactory.newInstance(ServiceFactory.registrations().getProperty("lifecycle.SetAppSecuretService"));
		service.start();
		String expected = EncryptUtils.encryptPSW(secret) + "|C|1";
		// The service may finish after start returns, so the loop polls up to 100 times at 100 ms,
		// about ten seconds, before the final assertion.
		for (int i = 0; i < 100 && !expected.equals(app()); i++) {
			Thread.sleep(100);
		}
		assertEquals(expected, app());
	}

	@Test
	public void registeredServiceSetsTheAppSecretOfEachAccount() throws Exception {
		System.setProperty("devops.unit.appSecuret", "s3cret");
		startAndWaitFor("s3cret");
	}

	@Test
	public void accountAfterATenantWithItsOwnSecretGetsTheDefaultSecret() throws Exception {
		System.setProperty("devops.unit.appSecuret", "s3cret");
		System.setProperty("t1_devops.unit.appSecuret", "t1secret");
		System.setProperty("kd.accounts", "a1@t1,a2@t2");
		// Both accounts share one database here, so the record ends with the last account's secret.
		startAndWaitFor("s3cret");
	}
}
