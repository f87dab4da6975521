/*
 * Web API entry that loads the Redis data mutex class by name, builds a fresh instance through its
 * no-argument constructor, and invokes forceReleaseAllLockForUnitTest on it. Both members are
 * found and made accessible by reflection, so no compile-time link to that class is needed. Any
 * reflection failure is returned as ApiResult.ex instead of being thrown.
 */
package kd.bos.mservice.form.unittest.webapi;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.util.ReflectionUtils;

public class UnitTestClearUpMutexApiPlugin implements IBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(WebApiContext webApiContext) {
        return null;
    }

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            Class<?> redisMutexClass = Class.forName("kd.bos.mutex.impl.DataMutexImpl_Redis");
            Method forceReleaseAllLock = redisMutexClass.getDeclaredMethod("forceReleaseAllLockForUnitTest");
            Constructor<?> constructor = redisMutexClass.getDeclaredConstructor();

            // Access must be granted before newInstance and invoke run, or non-public members
            // raise IllegalAccessException.
            ReflectionUtils.makeAccessible(constructor);
            ReflectionUtils.makeAccessible(forceReleaseAllLock);

            Object redisMutexObject = constructor.newInstance();
            forceReleaseAllLock.invoke(redisMutexObject);
            return ApiResult.success("清除网控成功");

        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException |
                 InstantiationException e) {
            return ApiResult.ex(e);
        }
    }
}
