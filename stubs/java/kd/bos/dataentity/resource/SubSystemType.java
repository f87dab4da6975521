// Stand-in for the platform: resource groups of the subsystems.
package kd.bos.dataentity.resource;

public class SubSystemType {
	public static final String BOS = "bos";
}
