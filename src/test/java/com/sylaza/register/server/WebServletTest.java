/*
 * Calls init on both servlets with a bare ServletConfig. AppServlet.init must set the isPrepared
 * property. WebServlet.init must set it too, and start AppRouter's client so that next serves the
 * one live app of rule1.
 */
package com.sylaza.register.server;

import static org.junit.Assert.assertEquals;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegistryServer;
import com.sylaza.register.client.AppRouter;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

public class WebServletTest {

	/**
	 * Holds a servlet name only: no context and no init parameters.
	 */
	private static final ServletConfig config = new ServletConfig() {
		public String getServletName() {
			return "register";
		}

		public ServletContext getServletContext() {
			return null;
		}

		public String getInitParameter(String name) {
			return null;
		}

		@SuppressWarnings("rawtypes")
		public Enumeration getInitParameterNames() {
			return Collections.emptyEnumeration();
		}
	};

	@Test
	public void initMarksPreparedAndWebServletStartsTheClient() throws Exception {
		RegistryServer.set(RegisterConfig.RCRouting, "rule1=center1|center1=app-node01-srv01,app-node01-srv02"
				+ "|app-node01-srv01=127.0.0.1:18001,app-node01-srv02=127.0.0.1:18002");
		RegistryServer.set(RegisterConfig.RCApps, "app-node01-srv02");
		System.setProperty("wade.server.name", "web-node01-srv01");

		new AppServlet().init(config);
		// clearProperty removes the value and returns it, so the check below can only pass if
		// WebServlet set it again.
		assertEquals("true", System.clearProperty("isPrepared"));

		new WebServlet().init(config);
		assertEquals("true", System.getProperty("isPrepared"));
		// srv02 is the only app in the apps node, so rule1 must return it.
		assertEquals("app-node01-srv02", AppRouter.getClient().next("rule1").getName());
	}
}
