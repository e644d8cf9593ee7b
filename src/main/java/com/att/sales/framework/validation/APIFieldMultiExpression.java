/*
 * Runtime field annotation holding single-quoted JSON rules that make the field mandatory when two
 * referenced values match their filter values, both under AND or either under OR.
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
public @interface APIFieldMultiExpression {

	public String[] validateNull()
	default "[{'filterType1': '','filterValue1': '','filterType2': '','filterValue2': '','condition': 'AND','required': false}]";
}
