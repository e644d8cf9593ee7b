/*
 * Bean-property checks for Commons Validator: each method reads the field's property from the bean
 * as a string through ValidatorUtils and tests it with a GenericValidator helper, taking limits
 * from the field vars "regex", "max" and "min". A null or empty value passes the regex check and a
 * null value passes the email check, but null fails the required and length checks.
 */
package com.att.sales.framework.util;

import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.validator.Field;
import org.apache.commons.validator.GenericValidator;
import org.apache.commons.validator.util.ValidatorUtils;

/**
 * Custom Bean Validator Utility
 * 
 *
 */
public class BeanValidatorUtil extends GenericValidator {

	private static final long serialVersionUID = -6891349404842894060L;


	/**
	 * A null or empty value is accepted without consulting the regex, so this check alone never
	 * makes the field mandatory.
	 */
	public static boolean validateRegex(Object bean, Field field) {

		String value = ValidatorUtils.getValueAsString(bean, field.getProperty());       
		String regexp = field.getVarValue("regex");
		return StringUtils.isEmpty(value) ? true:matchRegexp(value, regexp);
	}

	/**
	 * A null value passes; otherwise each comma-separated address must be an email.
	 */
	public static boolean validateEmail(Object object, Field field) {

		String value = ValidatorUtils.getValueAsString(object, field.getProperty());
		return value == null || Stream.of(value.split(",")).allMatch(x -> (x !=null && isEmail(x)));
	}

	public static boolean validateRequired(Object bean, Field field) {

		String value = ValidatorUtils.getValueAsString(bean, field.getProperty());
		// isBlankOrNull rejects both null and whitespace-only values, so "   " fails.
		return !isBlankOrNull(value);
	}

	public static boolean validateMaxLength(Object bean, Field field) {

				String val = ValidatorUtils.getValueAsString(bean, field.getProperty());
				String maxVal = field.getVarValue("max");  
				// A missing or non-numeric "max" var makes parseInt throw NumberFormatException,
				// which reaches the caller rather than failing the check.
				int maxInt = Integer.parseInt(maxVal);
				// Unlike validateRegex, a null value fails here instead of passing.
				return val == null ? false: maxLength(val, maxInt);
	}

	public static boolean validateMinLength(Object bean, Field field) {

				String val = ValidatorUtils.getValueAsString(bean, field.getProperty());
				String minVal = field.getVarValue("min");  
				// The same rule applies to the "min" var: a missing or non-numeric value throws
				// rather than failing the check.
				int minInt = Integer.parseInt(minVal);
				return val == null ? false: minLength(val, minInt);
	}
}
