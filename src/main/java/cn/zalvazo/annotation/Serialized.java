/*
 * Runtime field marker read by SensePairdMikey's JSON writer; only fields marked with serialize
 * true are written.
 */
package cn.zalvazo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 是否参与序列化，如果注解的值为true，则参与序列化，如果为false，则不参与序列化
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Serialized
{
	boolean serialize();
}
