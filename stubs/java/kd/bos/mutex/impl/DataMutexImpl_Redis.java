// Stand-in for the platform: the data mutex (network control) of the host. Locks are kept in
// this process; forceReleaseAllLockForUnitTest drops them all.
package kd.bos.mutex.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataMutexImpl_Redis {
	private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

	private DataMutexImpl_Redis() {
	}

	/** Locks a data object for an operation; false when another operation holds it. */
	public static boolean require(String dataObjId, String operationKey) {
		return LOCKS.putIfAbsent(dataObjId, operationKey) == null || operationKey.equals(LOCKS.get(dataObjId));
	}

	public static boolean isLocked(String dataObjId) {
		return LOCKS.containsKey(dataObjId);
	}

	private void forceReleaseAllLockForUnitTest() {
		LOCKS.clear();
	}
}
