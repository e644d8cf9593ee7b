/*
 * Starting the listener with a null context is expected to load both the message file and the
 * service definitions into static lookups, checked through the controller's error helper and
 * through the loader's entry for POST:/orders:v1 under the key "C".
 */
package com.att.sales.framework.listener;

import static org.junit.Assert.assertEquals;

import com.att.sales.framework.controller.BaseController;
import com.att.sales.framework.model.Status;
import com.att.sales.framework.util.ServiceLoaderUtil;

import org.junit.Test;

public class MSListenerTest {

	@Test
	public void contextInitializedLoadsMessagesAndServiceDefinitions() {
		new MSListener().contextInitialized(null);

		Status status = new BaseController().getErrorStatus("M00001", 400);
		assertEquals("400", status.getCode());
		assertEquals("M00001", status.getMessages().get(0).getCode());
		assertEquals("Service not defined", status.getMessages().get(0).getDescription());
		assertEquals("createOrder", new ServiceLoaderUtil().getServiceExecutionLoader().get("C")
				.get("POST:/orders:v1").getServiceMethod());
	}
}
