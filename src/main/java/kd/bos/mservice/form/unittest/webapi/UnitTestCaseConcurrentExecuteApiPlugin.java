/*
 * Web API entry that checks a request to run named test cases concurrently, passes it to the
 * testTaskByCaseId method of the UnitTestService BOS service, and unpacks that service's JSON
 * reply. Only the map-based doCustomService does any work; the WebApiContext overload returns
 * null. Inputs are checked in this order: case numbers, thread count, then an optional timeout.
 * The first check that fails returns ApiResult.fail without calling the service.
 */
package kd.bos.mservice.form.unittest.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.login.service.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class UnitTestCaseConcurrentExecuteApiPlugin implements IBillWebApiPlugin {
    @Override
    public ApiResult doCustomService(WebApiContext webApiContext) {
        return null;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        Object caseNumbers = params.get("caseNumbers");
        if (caseNumbers == null) {
            return ApiResult.fail("用例编码不能为空");
        }
        // The value must be an ArrayList; any other type throws ClassCastException at this cast.
        ArrayList<String> cases = (ArrayList) caseNumbers;
        if (cases.isEmpty()) {
            return ApiResult.fail("用例编码不能为空");
        }
        Object threadNumbersObj = params.get("threadNumbers");
        if (threadNumbersObj == null) {
            return ApiResult.fail("线程数不能为空");
        }
        // The cast requires an Integer. Counts below 2 are rejected and counts above 50 are
        // capped, so 80 becomes 50.
        int threadNumbers = (int) threadNumbersObj;
        if (threadNumbers < 2) {
            return ApiResult.fail("线程数不能小于2");
        } else {
            if (threadNumbers > 50) {
                threadNumbers = 50;
            }
        }
        // Defaults to 180000 when methodTimeout is absent; a supplied value must be an Integer,
        // which is widened to long.
        Long methodTimeout = 180000L;
        Object methodTimeoutObj = params.get("methodTimeout");
        if (methodTimeoutObj != null) {
            methodTimeout = (long) (int) methodTimeoutObj;
        }

        StringBuilder caseStr = new StringBuilder();
        // Every number is followed by a comma, so [A, B] is sent as "A,B," with a trailing comma.
        for (String caseNumber : cases) {
            caseStr.append(caseNumber).append(',');
        }
        String result = (String) DispatchServiceHelper.invokeBOSService("UnitTestService",
                "testTaskByCaseId",
                new Object[]{caseStr.toString(), threadNumbers, methodTimeout});
        if (StringUtils.isEmpty(result)) {
            return ApiResult.fail("用例并发接口返回为空");
        }
        // The reply is a JSON object whose result field is itself a JSON string holding the
        // per-case list, so it is parsed twice. A missing success field fails when it is unboxed.
        Map<String, Object> mapData = SerializationUtils.fromJsonString(result, Map.class);
        boolean success = (boolean) mapData.get("success");
        if (success) {
            String casesResult = (String) mapData.get("result");
            List<Map<String, Object>> mapCaseResult = SerializationUtils.fromJsonString(casesResult, List.class);
            return ApiResult.success(mapCaseResult);
        } else {
            return ApiResult.fail((String) mapData.get("error"));
        }
    }
}
