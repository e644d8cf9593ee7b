/*
 * Runtime field annotation whose validateNull entries are single-quoted JSON rules.
 * RequestValidator treats the field as missing when it is empty, required is true and another
 * value equals filterValue.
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
public @interface APIFieldExpression {

	public String[] validateNull()
	default "[{'filterType': '','filterValue': '','required': false}]";

}
