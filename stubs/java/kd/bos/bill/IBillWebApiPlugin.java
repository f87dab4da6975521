// Stand-in for the platform: a custom web API of the host.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;

public interface IBillWebApiPlugin {
	ApiResult doCustomService(WebApiContext webApiContext);

	ApiResult doCustomService(Map<String, Object> params);
}
