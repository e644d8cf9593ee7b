/*
 * Routes a request to a business service bean chosen at runtime and turns its result or failure
 * into a response or a SalesBusinessException. lookupService reads the service id stored under
 * SERVICE_FILTER in the request metadata, finds its ServiceBean, records it there as serviceHandle
 * and fetches the implementation bean from the Spring context. execute and jsonExecute read that
 * handle back, resolve the named method by reflection from the argument classes and invoke it,
 * sending Zipkin traces before and after. Failures from the invoked method are sorted by exception
 * type and cause, and each path that throws raises a SalesBusinessException. The handleException
 * overloads and getError* helpers build Status objects and JAX-RS responses from message codes.
 */
package com.att.sales.framework.controller;

import com.att.sales.framework.exception.SalesBusinessException;
import com.att.sales.framework.model.Message;
import com.att.sales.framework.model.ServiceBean;
import com.att.sales.framework.model.ServiceMetaData;
import com.att.sales.framework.model.ServiceResponse;
import com.att.sales.framework.model.Status;
import com.att.sales.framework.model.constants.FrameworkConstants;
import com.att.sales.framework.model.constants.HttpErrorCodes;
import com.att.sales.framework.service.IBaseService;
import com.att.sales.framework.tracing.ZipkinWrapper;
import com.att.sales.framework.util.MessageResourcesUtil;
import com.att.sales.framework.util.ServiceLoaderUtil;
import com.att.sales.framework.util.ValidationUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.JDBCConnectionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.CannotCreateTransactionException;
import org.springframework.transaction.TransactionSystemException;

public class BaseController {

	private static final Logger LOG = LoggerFactory.getLogger(BaseController.class);

	/**
	 * Each getError* call overwrites this from MessageResourcesUtil, so a map given to
	 * setMessageMappings lasts only until the next such call.
	 */
	private Map<String, Message> messageMappings;

	/**
	 * Supplies the provider-to-service-id-to-ServiceBean maps that lookupService reads; protected,
	 * so a subclass can replace it.
	 */
	protected ServiceLoaderUtil serviceLoaderUtil = new ServiceLoaderUtil();

	@Autowired
	private ApplicationContext appContext;

	@Autowired
	private ZipkinWrapper zipkinWrapper;

	ValidationUtil validationUtil = new ValidationUtil();

	/**
	 * Falls back to "N" when the zipkin.enabled property is absent.
	 */
	@Value("${zipkin.enabled:N}")
	private String zipkinTraceEnabled;

	public Map<String, Message> getMessageMappings() {
		return messageMappings;
	}

	public void setMessageMappings(Map<String, Message> messageMappings) {
		this.messageMappings = messageMappings;
	}

	public ValidationUtil getValidationUtil() {
		return validationUtil;
	}

	/**
	 * The message list goes into the Status as given; the code stays unset when httpErrorCode is
	 * null, otherwise it is the number as text, e.g. 400 becomes "400".
	 */
	public Status getErrorStatusForMessages(List<Message> messageCodes, Integer httpErrorCode) {
		Status status = new Status();
		messageMappings = MessageResourcesUtil.getMessageMapping();
		if (httpErrorCode != null) {
			status.setCode(httpErrorCode.toString());
		}
		status.setMessages(messageCodes);
		return status;
	}

	/**
	 * An msgCode missing from the freshly loaded mapping adds a null entry to the list, and a
	 * category other than ERROR or SERVER_ERROR leaves the status code unset.
	 */
	public Status getErrorStatus(String msgCode, int category) {
		Status status = new Status();
		List<Message> messageList = new ArrayList<Message>();
		messageMappings = MessageResourcesUtil.getMessageMapping();
		Message message = messageMappings.get(msgCode);
		if (category == HttpErrorCodes.ERROR.intValue()) {
			status.setCode(HttpErrorCodes.ERROR.toString());
		} else if (category == HttpErrorCodes.SERVER_ERROR.intValue()) {
			status.setCode(HttpErrorCodes.SERVER_ERROR.toString());
		}
		messageList.add(message);
		status.setMessages(messageList);
		return status;
	}

	public ServiceResponse getErrorServiceResponse(String msgCode, int category) {
		return new ServiceResponse(this.getErrorStatus(msgCode, category));
	}

	/**
	 * Must run before the reflective call in execute and jsonExecute, because it stores the handle
	 * they read back; any exception here propagates to their callers unchanged, since they call it
	 * outside their try blocks.
	 */
	private IBaseService lookupService() throws SalesBusinessException {
		IBaseService baseService = null;
		ServiceBean serviceHandle = null;
		// With provider fixed to the common provider, the lookup below normally takes the non-null
		// branch with the common map.
		String provider = FrameworkConstants.COMMON_PROVIDER;
		String serviceId = (String) ServiceMetaData.getRequestMetaData().get("SERVICE_FILTER");
		LOG.info("Service ID  is" + serviceId);
		Map<String, Map<String, ServiceBean>> serviceExecutionLoader = serviceLoaderUtil.getServiceExecutionLoader();

		Map<String, ServiceBean> serviceHandleMap = serviceExecutionLoader.get(provider);
		 
		if(serviceHandleMap == null) {
			Map<String, ServiceBean> serviceHandleCommonMap = serviceExecutionLoader.get(FrameworkConstants.COMMON_PROVIDER);
			serviceHandle = serviceHandleCommonMap.get(serviceId);
		} else {
			serviceHandle = serviceHandleMap.get(serviceId);
		}

		// Stored before the null check, so a missing service also leaves a null serviceHandle in
		// the request metadata.
		ServiceMetaData.getRequestMetaData().put("serviceHandle", serviceHandle);
		if (serviceHandle == null)
			throw new SalesBusinessException(FrameworkConstants.SERVICE_NOT_DEFINED);
		String impl = serviceHandle.getServiceImpl();
		LOG.info("Service Implementation File Name is" + impl);
		String methodName = serviceHandle.getServiceMethod();
		LOG.info("Implementation Method Name  is" + methodName);
		// impl is a Spring bean name; getBean fails with a Spring exception when no bean has that
		// name.
		if (impl != null)
			baseService = (IBaseService) appContext.getBean(impl);
		// Both a bean and a non-blank method name are required; either one missing gives
		// SERVICE_NOT_DEFINED.
		if (null != baseService && !StringUtils.isBlank(methodName))
			return baseService;
		else {
			LOG.error("Method getService Service not defined");
			throw new SalesBusinessException(FrameworkConstants.SERVICE_NOT_DEFINED);
		}
	}

	public ServiceResponse execute(Object... parameters) throws SalesBusinessException {

		boolean fallbackReqd = false;

		// Types are the exact runtime classes of the arguments, e.g. a request object and a String
		// give {RequestClass, String.class}, so the target method must declare exactly those
		// parameter types.
		Class[] parameterTypes = new Class[] {};

		if (parameters.length != 0) {
			parameterTypes = new Class[parameters.length];

			for (int i = 0; i < parameters.length; i++) {
				// A null argument leaves its slot null, which no declared parameter type matches,
				// so the method lookup fails.
				if (parameters[i] != null)
					parameterTypes[i] = parameters[i].getClass();
			}
		}

		IBaseService baseService = lookupService();

		Map<String, Object> requestMap = new HashMap<>();
		// The whole argument array is kept under "ALL", but only when at least one argument was
		// passed.
		requestMap.put("ALL", parameters);

		if (parameters.length > 0) {
			LOG.info("###########INCOMING REQUEST ######## {}",
					ToStringBuilder.reflectionToString(parameters[0], ToStringStyle.DEFAULT_STYLE));
			ServiceMetaData.add(requestMap);
		}

		// Read back from the metadata written by lookupService just above.
		ServiceBean svcBean = (ServiceBean) ServiceMetaData.getRequestMetaData().get("serviceHandle");

		// Call Business Logic
		Method method = null;
		try {
			// getDeclaredMethod finds only methods declared on the bean's own runtime class,
			// public or not, and not inherited ones.
			method = baseService.getClass().getDeclaredMethod(svcBean.getServiceMethod(), parameterTypes);
			try {
				Map<String, Object> requestStartTime = new HashMap<>();
				// Wall-clock start time in epoch milliseconds, stored for code that reads
				// MS_REQUEST_START_TIME later.
				requestStartTime.put("MS_REQUEST_START_TIME", System.currentTimeMillis());
				ServiceMetaData.add(requestStartTime);
			} catch (Exception e) {
				LOG.error("Exception in initializing request start time");
			}

			/**
			 * Zipkin Instrumentations
			 **/
			try {
				// The true flag marks the start trace; with no arguments parameters[0] throws,
				// which is only logged, and the call still goes ahead.
				zipkinWrapper.sendToZipkin(parameters[0], "", true);
			} catch (Exception e) {
				LOG.error("Could not send trace to zipkin");
			}
			// A method returning something other than a ServiceResponse causes a
			// ClassCastException, handled by the generic catch below; a null return is passed
			// through.
			ServiceResponse response = (ServiceResponse) method.invoke(baseService, parameters);
			try {
				zipkinWrapper.sendToZipkin(parameters[0], response, false);
			} catch (Exception e) {
				LOG.error("Could not send trace to zipkin");
			}
			/********* End Zipkin Instrumentations ******/

			return response;
		} catch (InvocationTargetException e) {
			
			LOG.error("InvocationTargetException#####", e);
			
			try {
				zipkinWrapper.sendToZipkin(parameters[0], e, false);
			} catch (Exception ex) {
				LOG.error("Could not send trace to zipkin");
			}
			
			try {
				// getCause and getTargetException return the same throwable here, so the cast
				// matches the instanceof test. Any other throwable, an Error too, goes to the
				// second branch.
				if (e.getCause() instanceof SalesBusinessException) {
					LOG.error("Exception is SalesBusinessException");
					SalesBusinessException exception = (SalesBusinessException) e.getTargetException();
					throwBusinessException(exception.getHttpErrorCode(), exception.getMessageCodes(), true);
				} else {
					LOG.error("This is not a custom exception ");

					// From here every branch ends in a SalesBusinessException; fallbackReqd is set
					// on connection failures but does not change the outcome below.
					if (e.getTargetException() instanceof TransactionSystemException) {
						TransactionSystemException exception = (TransactionSystemException) e.getTargetException();
						if (exception.getApplicationException() instanceof PersistenceException) {
							LOG.error("Persistence Exception ", e);
							PersistenceException appException = (PersistenceException) exception
									.getApplicationException();
							if (appException.getCause() instanceof JDBCConnectionException) {
								fallbackReqd = true;
							}
						} else if (exception.getApplicationException() instanceof SalesBusinessException) {
							LOG.error("Sales Business  Exception ", e);
							SalesBusinessException salesException = (SalesBusinessException) exception
									.getApplicationException();
							// Throws with only the message code, so it reaches the inner catch
							// like the other throws in this block.
							throwBusinessException(salesException.getMsgCode());
						} else {
							LOG.error("Generic Exception thrown ", e);
							throwBusinessException();
						}
					} else if (e.getTargetException().getCause() instanceof JDBCConnectionException) {
						LOG.error("jdbc connection failure. Failover to the DR DB started ", e);
						fallbackReqd = true;
					} else if (e.getTargetException() instanceof CannotCreateTransactionException) {
						CannotCreateTransactionException appException = (CannotCreateTransactionException) e
								.getTargetException();
						if (appException.getCause() instanceof GenericJDBCException) {
							LOG.error("jdbc connection failure.GenericJDBCException .  Failover to the DR DB started ",
									e);
							fallbackReqd = true;
						} else if (appException.getCause() instanceof PersistenceException) {
							PersistenceException exception = (PersistenceException) appException.getCause();
							if (exception.getCause() instanceof JDBCConnectionException) {
								fallbackReqd = true;
							}
						}
					} else if (e.getTargetException() instanceof PersistenceException) {
						PersistenceException appException = (PersistenceException) e.getTargetException();
						if (appException.getCause() instanceof GenericJDBCException) {
							LOG.error("jdbc connection failure.GenericJDBCException .   ", e);
							fallbackReqd = true;
						} else if (appException.getCause() instanceof PersistenceException) {
							PersistenceException exception = (PersistenceException) appException.getCause();
							if (exception.getCause() instanceof JDBCConnectionException) {
								fallbackReqd = true;
							}
						}
					}
					// Any target not matched above, and every matched case that did not already
					// throw, ends with the generic PROCESS_ERROR_CODE.
					throwBusinessException();
				}
			} catch (SalesBusinessException exception) {
				LOG.error("SalesBusinessException ....", exception);
				throwBusinessException(exception.getHttpErrorCode(), exception.getMessageCodes(), true);
			}

		} catch(Exception e) {
			LOG.error("Exception  ....", e);
			throwBusinessException();
			
		} 
		
		// Reached when a business exception carries no message list.
		return null;
	}

	private void throwBusinessException(String messageCode) throws SalesBusinessException {
		throw new SalesBusinessException(messageCode);
	}

	/**
	 * Returns normally when messages is null or flag is false, which is what lets callers fall
	 * through to their trailing return null.
	 */
	private void throwBusinessException(Integer httpErrorCode, List<Message> messages, boolean flag)
			throws SalesBusinessException {
		if (messages != null && flag) {
			throw new SalesBusinessException(httpErrorCode, messages, true);
		}
	}

	private void throwBusinessException() throws SalesBusinessException {
		throw new SalesBusinessException(FrameworkConstants.PROCESS_ERROR_CODE);
	}

	/**
	 * This method is used to return the response to the calling object
	 *
	 */
	public Response handleException(ServiceResponse response, SalesBusinessException exception) {
		// Only STATUS_OK maps to HTTP 200; ERROR, SERVER_ERROR and any other code all give 400,
		// while the body's Status still carries the exception's own code.
		LOG.error("Exception ...Handling Exception..");
		Status status = this.getErrorStatusForMessages(exception.getMessageCodes(), exception.getHttpErrorCode());
		response.setStatus(status);
		if (exception.getHttpErrorCode() == HttpErrorCodes.STATUS_OK.intValue()) {
			return Response.status(Response.Status.OK).entity(response).build();
		} else if (exception.getHttpErrorCode() == HttpErrorCodes.ERROR.intValue()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
		} else if (exception.getHttpErrorCode() == HttpErrorCodes.SERVER_ERROR.intValue()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
		} else {
			return Response.status(Response.Status.BAD_REQUEST).entity(response).build();
		}
	}

	/**
	 * Same mapping as the other overload, but the String argument is not used and a new empty
	 * ServiceResponse carries the Status.
	 */
	public Response handleException(String response, SalesBusinessException exception) {
		LOG.error("Exception in SalesBusinessException");
		ServiceResponse serviceResponse = new ServiceResponse();
		LOG.error("Exception in SalesBusinessException where bad request is");
		Status status = this.getErrorStatusForMessages(exception.getMessageCodes(), exception.getHttpErrorCode());
		serviceResponse.setStatus(status);
		if (exception.getHttpErrorCode() == HttpErrorCodes.STATUS_OK.intValue()) {
			return Response.status(Response.Status.OK).entity(serviceResponse).build();
		} else if (exception.getHttpErrorCode() == HttpErrorCodes.ERROR.intValue()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(serviceResponse).build();
		} else if (exception.getHttpErrorCode() == HttpErrorCodes.SERVER_ERROR.intValue()) {
			return Response.status(Response.Status.BAD_REQUEST).entity(serviceResponse).build();
		} else {
			return Response.status(Response.Status.BAD_REQUEST).entity(serviceResponse).build();
		}
	}

	/**
	 * Same lookup, reflection and error flow as execute, for methods that return a String; the
	 * first argument is not logged here.
	 */
	public String jsonExecute(Object... parameters) throws SalesBusinessException {

		boolean fallbackReqd = false;

		Class[] parameterTypes = new Class[] {};

		if (parameters.length != 0) {
			parameterTypes = new Class[parameters.length];

			for (int i = 0; i < parameters.length; i++) {

				if (parameters[i] != null)
					parameterTypes[i] = parameters[i].getClass();

			}
		}

		IBaseService baseService = lookupService();

		Map<String, Object> requestMap = new HashMap<>();
		requestMap.put("ALL", parameters);

		if (parameters.length > 0) {
			ServiceMetaData.add(requestMap);
		}

		ServiceBean svcBean = (ServiceBean) ServiceMetaData.getRequestMetaData().get("serviceHandle");

		// Call Business Logic
		Method method = null;
		try {
			// Same exact-type rule as in execute: the named method must be declared on the bean's
			// class with the argument classes as its parameters.
			method = baseService.getClass().getDeclaredMethod(svcBean.getServiceMethod(), parameterTypes);
			try {
				Map<String, Object> requestStartTime = new HashMap<>();
				requestStartTime.put("MS_REQUEST_START_TIME", System.currentTimeMillis());
				ServiceMetaData.add(requestStartTime);
			} catch (Exception e) {
				e.printStackTrace();
			}

			/**
			 * Zipkin Instrumentations
			 **/
			try {
				zipkinWrapper.sendToZipkin(parameters[0], "", true);
			} catch (Exception e) {
				LOG.error("Could not send trace to zipkin");
			}
			// A non-String result causes a ClassCastException, which the generic catch turns into
			// PROCESS_ERROR_CODE.
			String response = (String) method.invoke(baseService, parameters);
			try {
				zipkinWrapper.sendToZipkin(parameters[0], response, false);
			} catch (Exception e) {
				LOG.error("Could not send trace to zipkin");
			}

			/********* End Zipkin Instrumentations ******/
			if (StringUtils.isEmpty(response)) {
				LOG.error("Response is empty. Throwing exception..");
				throwBusinessException();
			}
			return response;
		} catch (InvocationTargetException e) {
			LOG.error("InvocationTargetException#####", e);
			try {
				zipkinWrapper.sendToZipkin(parameters[0], e, false);
			} catch (Exception ex) {
				LOG.error("Could not send trace to zipkin");
			}
			try {
				if (e.getCause() instanceof SalesBusinessException) {
					LOG.error("Exception is SalesBusinessException");
					SalesBusinessException exception = (SalesBusinessException) e.getTargetException();
					throwBusinessException(exception.getHttpErrorCode(), exception.getMessageCodes(), true);
				} else {
					LOG.error("This is not a custom exception ");

					// Unlike execute, there is no branch for a bare PersistenceException target,
					// so that case falls straight to the generic error below.
					if (e.getTargetException() instanceof TransactionSystemException) {
						TransactionSystemException exception = (TransactionSystemException) e.getTargetException();
						if (exception.getApplicationException() instanceof PersistenceException) {
							LOG.error("Persistence Exception ", e);
							PersistenceException appException = (PersistenceException) exception
									.getApplicationException();
							if (appException.getCause() instanceof JDBCConnectionException) {
								fallbackReqd = true;
							}
						} else if (exception.getApplicationException() instanceof SalesBusinessException) {
							LOG.error("Sales Business  Exception ", e);
							SalesBusinessException salesException = (SalesBusinessException) exception
									.getApplicationException();
							throwBusinessException(salesException.getMsgCode());
						} else {
							LOG.error("Generic Exception thrown ", e);
							throwBusinessException();
						}
					} else if (e.getTargetException().getCause() instanceof JDBCConnectionException) {
						LOG.error("jdbc connection failure. Failover to the DR DB started ", e);
						fallbackReqd = true;
					} else if (e.getTargetException() instanceof CannotCreateTransactionException) {
						CannotCreateTransactionException appException = (CannotCreateTransactionException) e
								.getTargetException();
						if (appException.getCause() instanceof GenericJDBCException) {
							LOG.error("jdbc connection failure.GenericJDBCException .  Failover to the DR DB started ",
									e);
							fallbackReqd = true;
						} else if (appException.getCause() instanceof PersistenceException) {
							PersistenceException exception = (PersistenceException) appException.getCause();
							if (exception.getCause() instanceof JDBCConnectionException) {
								fallbackReqd = true;
							}
						}
					}
					throwBusinessException();
				}
			} catch (SalesBusinessException exception) {
				// As in execute, a caught business exception is rethrown only when it carries a
				// message list.
				LOG.error("SalesBusinessException ....", exception);
				throwBusinessException(exception.getHttpErrorCode(), exception.getMessageCodes(), true);
			}
		} catch (Exception e) {
			LOG.error("Exception  ....", e);
			// Any failure in the try body, including the empty-response exception thrown above,
			// becomes PROCESS_ERROR_CODE.
			throwBusinessException();

		}

		// Reached under the same condition as in execute: a business exception without messages.
		return null;
	}
}
