/*
 * Validates a request object graph by reflection and reports the outcome as a Status. validatePojo
 * starts validate, which calls each declared non-void method and stores every visited object in
 * ServiceMetaData's request metadata under its class name. Each leaf value goes, with a name
 * derived from its method, to validateActualValues. That method runs isNull, which applies the
 * required, expression and multi-expression rules of the matching annotated field, and then
 * isValid, which checks allowable values and the regex. Findings build up as text under the
 * SALES_INVALID_FIELDS, INVALID_VALUES and INVALID_EXPRESSIONS keys, which validatePojo reads back
 * to choose a success or error Status.
 */
package com.att.sales.framework.validation;

import com.att.sales.framework.model.Message;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.Status;
import com.att.sales.framework.model.constants.FrameworkConstants;
import com.att.sales.framework.model.constants.HttpErrorCodes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds no state of its own: every intermediate result lives in ServiceMetaData's request
 * metadata, and later findings are concatenated onto text that is already stored there.
 */
@Component
public class RequestValidator {

    private static final Logger LOG = LoggerFactory.getLogger(RequestValidator.class);


    /*
     * Main Implementation Design Logic
     * 1. Validate the entity objects recursively through their declared methods.
     * 2. Getters ("get"/"is") returning primitives, wrappers or String, and methods returning
     *    String, Date or Timestamp, are validated directly against the annotations of the matching field.
     * 3. Any other non-void return value is validated recursively; lists are walked element by element.
     * 4. A null return value is checked as a possibly missing mandatory field.
     * 5. The results are collected in the request metadata of ServiceMetaData.
     */
    private Status setSuccessMessage() {
        // OK result used when nothing was recorded: a single REQUEST_COMPLETED_SUCCESSFULLY
        // message with code STATUS_OK.
        Status status = new Status();
        Message successMessage = new Message(FrameworkConstants.REQUEST_COMPLETED_SUCCESSFULLY, "REQUEST_COMPLETED_SUCCESSFULLY", "REQUEST_COMPLETED_SUCCESSFULLY");
        List<Message> successMessages = new ArrayList<>();
        successMessages.add(successMessage);
        status.setMessages(successMessages);
        status.setCode(HttpErrorCodes.STATUS_OK.toString());
        return status;
    }

    private Status setValidationMessages(String detailedDescription) {
        Status status = new Status();
        // Wraps all finding text as the detail of one M9999 message under the ERROR code.
        Message errorMessage = new Message("M9999", "Mandatory tags missing  or invalid values sent in request", detailedDescription);
        List<Message> errorMessages = new ArrayList<>();
        errorMessages.add(errorMessage);
        status.setMessages(errorMessages);
        status.setCode(HttpErrorCodes.ERROR.toString());
        return status;
    }

    /**
     * obj must not be null. The result is an error when a missing field, an invalid value or a
     * value that fails its expression was recorded.
     */
    public Status validatePojo(Object obj) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // The traversal must run first, because the three reads below only see what it recorded.
        validate(obj, obj.getClass());

        String detailedDescription = (String) ServiceMetaData.getRequestMetaData().get("SALES_INVALID_FIELDS");
        String invalidValues = (String) ServiceMetaData.getRequestMetaData().get("INVALID_VALUES");
        String invalidExpressions = (String) ServiceMetaData.getRequestMetaData().get("INVALID_EXPRESSIONS");

        // Absent keys become empty strings, so the emptiness test and the concatenation below need
        // no null checks.
        if (invalidExpressions == null)
            invalidExpressions = "";
        if (invalidValues == null)
            invalidValues = "";
        if (detailedDescription == null)
            detailedDescription = "";

        if (StringUtils.isEmpty(detailedDescription) && StringUtils.isEmpty(invalidValues) && StringUtils.isEmpty(invalidExpressions)) {
            return setSuccessMessage();
        }

        // A comma means validateActualValues joined several names, which selects the plural
        // wording. For example, "Name,Zip" becomes "Name,Zip  are missing in the request.", while
        // "Name" alone gets "is missing".
        if (!StringUtils.isEmpty(detailedDescription) && detailedDescription.indexOf(",") != -1) {
            detailedDescription = detailedDescription.concat("  are missing in the request.");
        } else if (!StringUtils.isEmpty(detailedDescription)) {
            detailedDescription = detailedDescription.concat("  is missing in the request.");
        }

        // The missing-field text comes first, then the allowable-value messages, then the regex
        // messages, all in one detail string.
        return setValidationMessages(detailedDescription.concat(invalidValues).concat(invalidExpressions));
    }

    private void validateActualValues(Class classObj, Object value, String methodName, Object obj) {
        // A false result from isNull marks the name as missing. The name is comma-joined onto the
        // stored list: with "Name" stored, a missing "Zip" stores "Name,Zip". isValid runs in
        // every case, so an empty value can be reported both as missing and as not allowed.
        if (!isNull(classObj, value, methodName, obj)) {
            Map<String, Object> hash = new HashMap<>();
            String inValidFields = (String) ServiceMetaData.getRequestMetaData().get("SALES_INVALID_FIELDS");
            if (inValidFields != null) {
                inValidFields = inValidFields.concat(",").concat(methodName);
            } else {
                inValidFields = methodName;
            }
            hash.put("SALES_INVALID_FIELDS", inValidFields);
            ServiceMetaData.add(hash);
        }
        isValid(classObj, value, methodName, obj);
    }

    public static boolean isPrimitiveOrPrimitiveWrapperOrString(Class<?> type) {
        // True for every primitive except void, for the eight wrapper types, and for String,
        // BigDecimal and BigInteger. validate uses it to decide which getter results are leaf
        // values.
        return (type.isPrimitive() && type != void.class) ||
               type == Double.class || type == Float.class || type == Long.class ||
               type == Integer.class || type == Short.class || type == Character.class ||
               type == Byte.class || type == Boolean.class || type == String.class || type == BigDecimal.class || type == BigInteger.class;
    }

    private void validate(Object obj, Class<?> classObject) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

        // The object is stored under classObject's fully qualified name before its methods run.
        // This is what lets expression rules in isNull later fetch it by class name.
        Map<String, Object> objectMap = new HashMap<>();
        objectMap.put(classObject.getName(), obj);
        ServiceMetaData.add(objectMap);

        // Only methods declared by classObject itself are returned, so inherited getters are never
        // visited. The order is not fixed, so the order of findings can vary.
        Method[] methods = classObject.getDeclaredMethods();

        // Each method is invoked with no arguments. A declared non-void method that takes
        // parameters therefore makes invoke throw IllegalArgumentException out of validatePojo.
        for (Method method : methods) {
        	Class<?> returnClass = method.getReturnType();
        	
        	// Leaf case: a get or is method returning a simple type, or any method returning
        	// String, java.sql.Date, Timestamp or java.util.Date whatever its name. For example,
        	// getZip returning String and isActive returning boolean both land here.
        	if(((method.getName().startsWith("get") || method.getName().startsWith("is")) && isPrimitiveOrPrimitiveWrapperOrString(returnClass)) || returnClass.equals(String.class) || returnClass.equals(Date.class) || returnClass.equals(Timestamp.class) || returnClass.equals(java.util.Date.class)) {
        		Object value = method.invoke(obj, (Object[]) null);
        		
        		// Stripping the prefix gives the name that is matched case-insensitively against
        		// fields. getFirstName gives "FirstName", which matches the field firstName. A
        		// method without either prefix keeps its full name.
        		String name = method.getName();
	    		if (name.startsWith("get")) {
	    			name = name.substring(3);
	    		} else if (name.startsWith("is")) {
	    			name = name.substring(2);
	    		}
	    		
	    		validateActualValues(classObject, value, name, obj);
	    		
	    		// Leaves must not fall through to the recursive branch below, which would invoke
	    		// the method a second time.
	    		continue;
        	}
        	
        	if(method.getReturnType().equals(void.class)) continue;

            // Non-leaf results are handled three ways: lists are walked, other objects are
            // recursed into, and null is treated as a possibly missing field.
            Object value = method.invoke(obj, (Object[]) null);
            if (value != null) {
                // Only ArrayList instances are walked; any other List implementation takes the
                // object branch below.
                if (value instanceof ArrayList) {
                    List<?> values = (List) value;
                    // An empty list is checked as an empty string against the list's field, so a
                    // required list with no elements is reported as missing.
                    if (values.size() == 0) {
                        String name = method.getName();
                        if (name.startsWith("get")) {
                            name = name.substring(3);
                        } else if (name.startsWith("is")) {
                            name = name.substring(2);
                        }
                        validateActualValues(method.getDeclaringClass(), "", name, obj);
                    }

                    for (Object val : values) {

                        // Null elements become empty strings, so they are checked as absent values
                        // instead of being recursed into.
                        if (val == null) {
                            val = "";
                        }

                        // Simple-typed elements, strings and dates are each checked against the
                        // annotations of the list's own field. Every other element is validated as
                        // an object of its runtime class.
                        if (((method.getName().startsWith("get") || method.getName().startsWith("is")) && isPrimitiveOrPrimitiveWrapperOrString(val.getClass())) || val instanceof String || val instanceof java.util.Date) {
                            //Condition executes for String. Object would be of return type String
                            String name = method.getName();
                            if (name.startsWith("get")) {
                                name = name.substring(3);
                            } else if (name.startsWith("is")) {
                                name = name.substring(2);
                            }
                            validateActualValues(method.getDeclaringClass(), val, name, obj);
                        } else {
                            //Executes for any user defined classes and excludes primitive - byte,short,char,int,long,float,double and boolean
                            validate(val, val.getClass());
                        }
                    }
                } else {//For anyother object 
                    // Recursion uses the declared return type rather than the runtime class, so
                    // only methods declared on that type are inspected for the child.
                    validate(value, method.getReturnType());
                }
            } else {
                // A null result is passed on as null; isNull and isValid both read it as an empty
                // string.
                String name = method.getName();
                if (name.startsWith("get")) {
                    name = name.substring(3);
                } else if (name.startsWith("is")) {
                    name = name.substring(2);
                }
                validateActualValues(method.getDeclaringClass(), value, name, obj);
            }
        }
    }

    private boolean isValid(Class<?> classObj, Object value, String name, Object obj) {
        boolean allowableFlag = false;
        // Each declared field whose name matches case-insensitively and carries APIFieldProperty
        // is checked. The first failure returns false, so one call adds at most one message. The
        // method returns true when no annotated field matches.
        for (Field field : classObj.getDeclaredFields()) {
            if (name.toLowerCase().equals(field.getName().toLowerCase())) {
            	if(field.isAnnotationPresent(APIFieldProperty.class)) {
	                APIFieldProperty custom = field.getAnnotation(APIFieldProperty.class);
	                if (value == null) {
	                    value = "";
	                }
	
	                // Entries are not trimmed. "A,B" accepts exactly "A" or "B", while "A, B"
	                // expects " B" with its leading space.
	                List<String> allowableList = Arrays .asList(custom.allowableValues() .split(","));
	                if (allowableList.isEmpty() && !StringUtils.isEmpty(custom.allowableValues())) {
	                    allowableList.add(custom.allowableValues());
	                }
	                allowableFlag = false;
	
	                // The owning object is serialized with Jackson, and the property is looked up
	                // by the uncapitalized name, so "FirstName" becomes "firstName". A null or
	                // absent JSON property exempts the field from the allowable-values check, but
	                // not from the expression check.
	                ObjectMapper objectMapper = new ObjectMapper();
	                name = WordUtils.uncapitalize(name);
	                try {
	                    JsonNode rootNode = objectMapper.valueToTree(obj);
	                    if (rootNode != null) {
	                        JsonNode fieldNode = rootNode.path(name);
	                        if (fieldNode instanceof NullNode || fieldNode instanceof MissingNode) {
	                            allowableFlag = true;
	                        }
	                    }
	                } catch (Exception e) {
	                    // On a serialization failure the flag stays false, so the value is still
	                    // checked against the allowable list.
	                    LOG.error("Error");
	                }
	
	                // Matching compares toString exactly and is case-sensitive, so an Integer 5
	                // matches the entry "5".
	                for (String allowableValue : allowableList) {
	                    if (value.toString().equals(allowableValue)) {
	                        allowableFlag = true;
	                    }
	                }
	
	                // From here on the replacement text is also what the expression check matches,
	                // so an empty value is tested as "Empty String".
	                if (StringUtils.isEmpty(value.toString())) {
	                    value = "Empty String";
	                }
	
	                // This is reported only when allowableValues is non-empty. For example, value
	                // X against "A,B" gives "The value X is not allowed for the field status.
	                // Allowable values for the field status are A,B." The first message creates
	                // INVALID_VALUES, and later ones are appended to it.
	                if (!allowableFlag && !StringUtils.isEmpty(custom.allowableValues())) {
	                    if (ServiceMetaData.getRequestMetaData().get("INVALID_VALUES") == null) {
	                        Map<String, Object> hashMap = new HashMap<>();
	                        hashMap.put("INVALID_VALUES", "The value " + value.toString() + " is not allowed for the field "
	                                                      + field.getName() + ". Allowable values for the field " + field.getName() + " are " + custom.allowableValues() + ".");

	                        ServiceMetaData.add(hashMap);
	                        LOG.error("Validation Failed");
	                        return false;
	                    } else {
	                        String str = (String) ServiceMetaData.getRequestMetaData().get("INVALID_VALUES");
	                        Map<String, Object> hashMap = new HashMap<>();
	                        String concatenatedVal = str.concat("The value " + value.toString() + " is not allowed for the field "
	                                                            + field.getName() + ". Allowable values for the field " + field.getName() + " are " + custom.allowableValues() + ". ");
	                        hashMap.put("INVALID_VALUES", concatenatedVal);
	
	                        ServiceMetaData.add(hashMap);
	                        LOG.error("Validation Failed");
	                        return false;
	                    }
	                }
	
	                // String.matches requires the whole value to match. With "[0-9]{5}", "12345"
	                // passes, while "1234" or "123456" is reported.
	                if (!StringUtils.isEmpty(custom.expression()) && !value.toString().matches(custom.expression())) {
	                    // The message is created or appended in the same way as for allowable
	                    // values, under INVALID_EXPRESSIONS.
	                    if (ServiceMetaData.getRequestMetaData().get("INVALID_EXPRESSIONS") == null) {
	                        Map<String, Object> hashMap = new HashMap<>();
	                        hashMap.put("INVALID_EXPRESSIONS", "The value " + value.toString() + " is not allowed for the field "
	                                                           + field.getName() + ".Value for the field " + field.getName() + " should match with " + custom.expression() + ". ");
	
	                        ServiceMetaData.add(hashMap);
	                        LOG.error("Validation Failed");
	                        return false;
	                    } else {
	                        String str = (String) ServiceMetaData.getRequestMetaData().get("INVALID_EXPRESSIONS");
	                        Map<String, Object> hashMap = new HashMap<>();
	                        String concatenatedVal = str.concat("The value " + value.toString() + " is not allowed for the field "
	                                                            + field.getName() + ".Value should match with " + custom.expression() + ". ");
	                        hashMap.put("INVALID_EXPRESSIONS", concatenatedVal);
	
	                        ServiceMetaData.add(hashMap);
	                        LOG.error("Validation Failed");
	                        return false;
	                    }
	                }
            	}
            }
        }
        return true;
    }

	private boolean isNull(Class<?> classObj, Object value, String name, Object obj) {
		// Returns false when the value counts as missing under a same-named field
		// (case-insensitive) with a required APIFieldProperty, an APIFieldExpression rule or an
		// APIFieldMultiExpression rule. The three checks run in that order for each field.
		for (Field field : classObj.getDeclaredFields()) {
			if (name.toLowerCase().equals(field.getName().toLowerCase())) {
				if(field.isAnnotationPresent(APIFieldProperty.class)) {
					APIFieldProperty custom = field.getAnnotation(APIFieldProperty.class);
					if (value == null) {
						value = "";
					}
					// Only an empty toString counts as missing, so whitespace such as " " passes.
					if (custom.required() && StringUtils.isEmpty(value.toString())) {
						LOG.error("Validation Failed");
						return false;
					}
				}
			}

			if (name.toLowerCase().equals(field.getName().toLowerCase())) {
				if(field.isAnnotationPresent(APIFieldExpression.class)) {
					if (value == null) {
						value = "";
					}
					APIFieldExpression custom = field.getAnnotation(APIFieldExpression.class);
					// Each entry is a separate rule. The default entry has an empty filterType and
					// so checks nothing.
					String[] expressions = custom.validateNull();

					ObjectMapper objectMapper = new ObjectMapper();
					for (String expression : expressions) {
						String filterType = "";
						String filterValue = "";
						try {
							// Single quotes are turned into double quotes so the annotation text
							// parses as JSON.
							expression = expression.replaceAll("'", "\"");
							JsonNode rootNode = objectMapper.readTree(expression);
							if (rootNode != null) {
								JsonNode filterTypeNode = rootNode.path("filterType");
								if (filterTypeNode.textValue() != null) {
									filterType = filterTypeNode.textValue();
								}
								JsonNode filterValueNode = rootNode.path("filterValue");
								if (filterValueNode.textValue() != null) {
									filterValue = filterValueNode.textValue();
								}
								JsonNode requiredNode = rootNode.path("required");
								// booleanValue gives false when required is absent or not a
								// boolean, and such a rule never reports the field.
								boolean requiredValue = requiredNode.booleanValue();

								if (!StringUtils.isEmpty(filterType)) {
									String filterTypeClass = "";
									String filterTypeName = "";

									Class<?> clazz = null;
									
									// filterType is split at its last dot into a class name and a
									// field name: "pkg.Order.type" gives class "pkg.Order" and
									// field "type". Without a dot, the whole string is used as the
									// class name or metadata key.
									if(filterType.lastIndexOf(".") != -1)
									{
										filterTypeClass = filterType.substring(0, filterType.lastIndexOf("."));
										filterTypeName = filterType.substring((filterType.lastIndexOf(".")+1), filterType.length());
									}
									else
									{
										filterTypeClass = filterType;
									}
										
									try {
										clazz = Class.forName(filterTypeClass);
									}catch (Exception e) {
									    clazz = null;
									}
									// If the class cannot be loaded, filterTypeClass is used as a
									// plain metadata key. Its String value must equal filterValue
									// for the rule to apply.
									if(clazz == null) {
										if (ServiceMetaData.getRequestMetaData().get(filterTypeClass) != null) {
											String val = (String) ServiceMetaData.getRequestMetaData().get(filterTypeClass);
											if (val != null && filterValue != null) {
												if (filterValue.equals(val)) {
													if (requiredValue && StringUtils.isEmpty(value.toString())) {
														LOG.error("Validation Failed");
														return false;
													}
												}
											}
										}
									}else {
										// Otherwise the object that validate stored under that
										// class name is read through the get method of the named
										// field. If that object has not been visited yet, the
										// lookup is null, the invoke throws, and the catch below
										// returns true.
										for (Field fld : clazz.getDeclaredFields()) {
											if(fld.getName().equals(filterTypeName)) {
												String fieldName = WordUtils.capitalize(fld.getName());
												fieldName="get".concat(fieldName);
												Method method = clazz.getDeclaredMethod(fieldName,(Class<?>[])null);
												Object ob = ServiceMetaData.getRequestMetaData().get(filterTypeClass);
												Object val = method.invoke(ob, (Object[])null);
												if (val != null && filterValue != null) {
													// The getter result is compared through toString, so
													// a Boolean true matches filterValue "true".
													if (filterValue.equals(val.toString())) {
														if (requiredValue && StringUtils.isEmpty(value.toString())) {
															LOG.error("Validation Failed");
															return false;
														}
													}
												}
											}
										}
									}									
								}												
							}
						} catch (Exception e) {
							// Any parse or reflection error ends the check with true: the field
							// counts as present, and the remaining rules, including any
							// multi-expression rules, are skipped.
							LOG.error("Exception in processing the json");
							return true;
						}
					}
				}
			}
			
			if (name.toLowerCase().equals(field.getName().toLowerCase())) {
				if(field.isAnnotationPresent(APIFieldMultiExpression.class)) {
					if (value == null) {
						value = "";
					}
					APIFieldMultiExpression custom = field.getAnnotation(APIFieldMultiExpression.class);
					// The default rule has empty filter types and AND, so both values stay null
					// and nothing is checked.
					String[] expressions = custom.validateNull();

					ObjectMapper objectMapper = new ObjectMapper();
					for (String expression : expressions) {
						String filterType1 = "";
						String filterValue1 = "";
						String filterType2 = "";
						String filterValue2 = "";
						String conditionValue = "";
						try {
							expression = expression.replaceAll("'", "\"");
							JsonNode rootNode = objectMapper.readTree(expression);
							if (rootNode != null) {
								JsonNode filterTypeNode1 = rootNode.path("filterType1");
								if (filterTypeNode1.textValue() != null) {
									filterType1 = filterTypeNode1.textValue();
								}
								JsonNode filterValueNode1 = rootNode.path("filterValue1");
								if (filterValueNode1.textValue() != null) {
									filterValue1 = filterValueNode1.textValue();
								}
								JsonNode filterTypeNode2 = rootNode.path("filterType2");
								if (filterTypeNode2.textValue() != null) {
									filterType2 = filterTypeNode2.textValue();
								}
								JsonNode filterValueNode2 = rootNode.path("filterValue2");
								if (filterValueNode2.textValue() != null) {
									filterValue2 = filterValueNode2.textValue();
								}
								JsonNode conditionNode = rootNode.path("condition");
								if (conditionNode.textValue() != null) {
									conditionValue = conditionNode.textValue();
								}
								JsonNode requiredNode = rootNode.path("required");
								boolean requiredValue = requiredNode.booleanValue();

								Object val1 = null;
								Object val2 = null;
								Class<?> clazz1 = null, clazz2 = null;
								String filterTypeClass1 = "", filterTypeName1 = "", filterTypeClass2 = "", filterTypeName2 = "";
								// Each filter type is resolved like filterType in the
								// single-expression rule: it is split at the last dot, and a
								// failed class lookup leaves its class null.
								if (!StringUtils.isEmpty(filterType1)) {
									if(filterType1.lastIndexOf(".") != -1)
									{
										filterTypeClass1 = filterType1.substring(0, filterType1.lastIndexOf("."));
										filterTypeName1 = filterType1.substring((filterType1.lastIndexOf(".")+1), filterType1.length());
									}
									else
									{
										filterTypeClass1 = filterType1;
									}
									try {
										clazz1 = Class.forName(filterTypeClass1);
									}catch(Exception e) {
										clazz1 = null;
									}
								}

								if (!StringUtils.isEmpty(filterType2)) {
									if(filterType2.lastIndexOf(".") != -1)
									{
										filterTypeClass2 = filterType2.substring(0, filterType2.lastIndexOf("."));
										filterTypeName2 = filterType2.substring((filterType2.lastIndexOf(".")+1), filterType2.length());
									}
									else
									{
										filterTypeClass2 = filterType2;
									}
									try {
										clazz2 = Class.forName(filterTypeClass2);
									}catch(Exception e) {
										clazz2 = null;
									}
								}
								
								// For a loadable class, the value comes from the getter of the
								// named field on the object stored under that class name.
								if(clazz1!= null) {
									for (Field fld : clazz1.getDeclaredFields()) {
										if(fld.getName().equals(filterTypeName1)) {
											String fieldName = WordUtils.capitalize(fld.getName());
											fieldName="get".concat(fieldName);
											Method method = clazz1.getDeclaredMethod(fieldName,(Class<?>[])null);
											Object ob = ServiceMetaData.getRequestMetaData().get(filterTypeClass1);
											val1 = method.invoke(ob, (Object[])null);											
										}
									}
								}

								if(clazz2 != null) {
									for (Field fld : clazz2.getDeclaredFields()) {
										if(fld.getName().equals(filterTypeName2)) {
											String fieldName = WordUtils.capitalize(fld.getName());
											fieldName="get".concat(fieldName);
											Method method = clazz2.getDeclaredMethod(fieldName,(Class<?>[])null);
											Object ob = ServiceMetaData.getRequestMetaData().get(filterTypeClass2);
											val2 = method.invoke(ob, (Object[])null);
										}
									}
								}								

								// Without a class, filterTypeClass is read as a metadata key. Its
								// value is cast to String, and a non-String value throws
								// ClassCastException into the catch below.
								if (clazz1 ==null && ServiceMetaData.getRequestMetaData().get(filterTypeClass1) != null) {
									val1 = (String) ServiceMetaData.getRequestMetaData().get(filterTypeClass1);
								}

								if (clazz2 ==null && ServiceMetaData.getRequestMetaData().get(filterTypeClass2) != null)
								{
									val2 = (String) ServiceMetaData.getRequestMetaData().get(filterTypeClass2);
								}

								// AND applies the rule only when both values are present and both
								// match their filter values.
								if("AND".equalsIgnoreCase(conditionValue))
								{
									// Both values are compared by their string form.
									if(val1 != null && filterValue1 != null && filterValue1.equals(val1.toString()))
									{
										if (val2 != null && filterValue2 != null && filterValue2.equals(val2.toString())) {
											if (requiredValue && StringUtils.isEmpty(value.toString())) {
												LOG.error("Validation Failed");
												return false;
											}
										}
									}
								}
								else if("OR".equalsIgnoreCase(conditionValue))
								{
									// OR needs val1 to be present, then either match is enough.
									// For example, val1 "X" with filterValue1 "Y" and val2 "Z"
									// with filterValue2 "Z" applies the rule. Any condition other
									// than AND or OR applies nothing.
									if(val1 != null && (( filterValue1 != null && filterValue1.equals(val1.toString())) || (filterValue2 != null && filterValue2.equals(Objects.toString(val2, null)))))
									{
										if(requiredValue && StringUtils.isEmpty(value.toString())) {
											LOG.error("Validation Failed");
											return false;
										}
									}
								}
							}
						} catch (Exception e) {						
							// Unlike the single-expression block, an error here is only logged,
							// and the loop moves on to the next rule.
							LOG.error("Exception happened...", e);
						}
					}
				}
			}

		}
		// No rule found the value missing.
		return true;
	}

}
