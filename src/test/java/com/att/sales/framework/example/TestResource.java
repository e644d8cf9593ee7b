package com.att.sales.framework.example;

import javax.ws.rs.Path;

import org.springframework.stereotype.Component;

/**
 * Test-only: OrderResource's methods under /test/{name}, dispatched to TestService.
 */
@Component
@Path("/test/{name}")
public class TestResource extends OrderResource {
}
