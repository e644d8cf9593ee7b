/*
 * Runtime field annotation read by RequestValidator: required flags an empty value as missing,
 * allowableValues lists exact matches, and expression is a whole-value regex.
 */
package com.att.sales.framework.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface APIFieldProperty  {

	boolean required() default false;

	String expression() default "";

	String allowableValues() default "";

}
