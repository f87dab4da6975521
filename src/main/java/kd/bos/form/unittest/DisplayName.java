package kd.bos.form.unittest;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 多語言的顯示
 *
 * @Title:DisplayName
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface DisplayName {

    /**
     * @Title:value
     * @Description: 类注解需要配置的字段
     * @return String
     */
    String value();
}
