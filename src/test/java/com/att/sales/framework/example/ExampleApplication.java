/*
 * Spring Boot entry for the example: main starts an embedded Kafka broker before the context, so
 * the bootstrap servers property exists when Kafka beans are built; the beans register the
 * listener, put the prefilter in front of all requests and give Jersey a config that serves
 * OrderResource.
 */
package com.att.sales.framework.example;

import com.att.sales.framework.filters.MSPreFilter;
import com.att.sales.framework.listener.MSListener;

import org.glassfish.jersey.server.ResourceConfig;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletListenerRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.kafka.test.rule.KafkaEmbedded;

/**
 * Example host application: registers the framework's listener and filter, serves OrderResource
 * through Jersey, and publishes to an in-process Kafka broker.
 */
@SpringBootApplication(scanBasePackages = "com.att.sales.framework")
public class ExampleApplication {

	private static KafkaEmbedded broker;

	public static void main(String[] args) throws Exception {
		startBroker();
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * Starts the in-process broker once and points spring.kafka.bootstrap-servers at it.
	 */
	public static synchronized void startBroker() throws Exception {
		// Synchronized and guarded by the static field, so main and every test class share one
		// broker per JVM; it has one node, controlled shutdown and the topic "orders".
		if (broker == null) {
			broker = new KafkaEmbedded(1, true, "orders");
			broker.before();
			// Set as a system property so Spring's environment sees it; this must happen before
			// SpringApplication.run, or Kafka beans would not find the broker.
			System.setProperty("spring.kafka.bootstrap-servers", broker.getBrokersAsString());
		}
	}

	@Bean
	public ServletListenerRegistrationBean<MSListener> msListener() {
		return new ServletListenerRegistrationBean<MSListener>(new MSListener());
	}

	@Bean
	public FilterRegistrationBean msPreFilter() {
		FilterRegistrationBean registration = new FilterRegistrationBean(new MSPreFilter());
		registration.addUrlPatterns("/*");
		return registration;
	}

	@Bean
	public ResourceConfig jerseyConfig() {
		ResourceConfig config = new ResourceConfig();
		config.register(OrderResource.class);
		return config;
	}
}
