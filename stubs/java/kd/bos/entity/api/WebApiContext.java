// Stand-in for the platform: the context of a web API call.
package kd.bos.entity.api;

public class WebApiContext {
}
