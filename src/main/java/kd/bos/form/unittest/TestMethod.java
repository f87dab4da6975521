/*
 * Declares an annotation for methods that carries one required int; runtime retention lets
 * reflection read it while tests run.
 */
package kd.bos.form.unittest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented

public @interface TestMethod {
	//作为方法执行顺序
	int value();
}
