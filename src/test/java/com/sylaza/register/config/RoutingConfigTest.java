/*
 * Feeds RoutingConfig.create the three-section routing payload and checks what it builds: rule to
 * center, center to the set of apps it holds, host path to the set of apps it holds, and app name
 * to its entity. Malformed payloads must be rejected with a RegisterException carrying the
 * matching RegisterCode.
 */
package com.sylaza.register.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterException;
import com.sylaza.register.routing.AppEntity;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class RoutingConfigTest {

	/**
	 * center1 names app-node09-srv09, which has no address in the third section; app-node02-srv01
	 * is the one app with a different IP.
	 */
	private static final String ROUTING = "rule1=center1,rule2=center2"
			+ "|center1=app-node01-srv01,app-node02-srv01,app-node09-srv09;center2=app-node01-srv02"
			+ "|app-node01-srv01=127.0.0.1:18001,app-node02-srv01=127.0.0.2:18002,app-node01-srv02=127.0.0.1:18003";

	@Test
	public void createParsesRulesCentersAndApps() {
		RoutingConfig rc = new RoutingConfig();
		rc.create(ROUTING.getBytes());

		assertEquals("center1", rc.getCenter("rule1"));
		assertEquals("center2", rc.getCenter("rule2"));
		assertNull(rc.getCenter("rule3"));
		// app-node09-srv09 has no entry in the apps section and is left out
		assertEquals(new HashSet<String>(Arrays.asList("app-node01-srv01", "app-node02-srv01")), rc.getCenters().get("center1"));
		// getHosts is keyed by /wade/app/ plus the name's middle part, so node01 collects srv01
		// from center1 and srv02 from center2.
		assertEquals(new HashSet<String>(Arrays.asList("app-node01-srv01", "app-node01-srv02")), rc.getHosts().get("/wade/app/node01"));

		AppEntity app = rc.getAppEntity("app-node02-srv01");
		assertEquals("center1", app.getCenter());
		assertEquals("127.0.0.2", app.getIp());
		assertEquals(18002, app.getPort());
		// A freshly parsed app is not OK; nothing has marked it live yet.
		assertFalse(app.isOK());
	}

	@Test
	public void createRejectsMalformedPayloads() {
		String apps = "|app-node01-srv01=127.0.0.1:18001";
		// In order: no apps section, a rule without '=', a center without '=', an app without '=',
		// an address without a port, a duplicate app name (MutiAppDefined), and a name not in the
		// dashed form.
		assertRejected("rule1=center1|center1=app-node01-srv01", RegisterCode.ConfigFormatError);
		assertRejected("rule1|center1=app-node01-srv01" + apps, RegisterCode.ConfigFormatError);
		assertRejected("rule1=center1|center1" + apps, RegisterCode.ConfigFormatError);
		assertRejected("rule1=center1|center1=app-node01-srv01|app-node01-srv01", RegisterCode.ConfigFormatError);
		assertRejected("rule1=center1|center1=app-node01-srv01|app-node01-srv01=127.0.0.1", RegisterCode.ConfigFormatError);
		assertRejected("rule1=center1|center1=app-node01-srv01" + apps + ",app-node01-srv01=127.0.0.1:18002",
				RegisterCode.MutiAppDefined);
		assertRejected("rule1=center1|center1=appname|appname=127.0.0.1:18001", RegisterCode.ConfigFormatError);
	}

	/**
	 * Passes only if create throws a RegisterException with the given code; the payload is the
	 * assertion message, so it shows which case failed.
	 */
	private static void assertRejected(String payload, int code) {
		try {
			new RoutingConfig().create(payload.getBytes());
			fail(payload);
		} catch (RegisterException e) {
			assertEquals(payload, code, e.getCode());
		}
	}
}
