/*
 * Runs AppRouter's client as a web server against routing and live-apps nodes set in the registry.
 * next(rule) is expected to serve only live apps of the rule's center, in turn. It is also checked
 * for falling back across comma-separated keys, for throwing when no key names a rule, and for
 * following changes to the apps node through its periodic sync.
 */
package com.sylaza.register.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegistryServer;
import com.sylaza.register.routing.RoundRobinException;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppRouterTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// center1 holds three apps, but srv02 is left out of the apps node, so rule1 should
		// alternate between srv01 and srv03 only.
		RegistryServer.set(RegisterConfig.RCRouting, "rule1=center1,rule2=center2"
				+ "|center1=app-node01-srv01,app-node01-srv02,app-node01-srv03;center2=app-node02-srv01"
				+ "|app-node01-srv01=127.0.0.1:18001,app-node01-srv02=127.0.0.1:18002,"
				+ "app-node01-srv03=127.0.0.1:18003,app-node02-srv01=127.0.0.1:18004");
		RegistryServer.set(RegisterConfig.RCApps, "app-node01-srv01,app-node01-srv03,app-node02-srv01");
		System.setProperty("wade.server.name", "web-node01-srv01");
		// Started once for the class, after both nodes hold their payloads.
		AppRouter.getClient().startup();
	}

	private static String next(String rule) throws Exception {
		return AppRouter.getClient().next(rule).getName();
	}

	@Test
	public void nextRoutesLiveAppsOfTheRuleCenterInTurn() throws Exception {
		RegistryServer.assertInTurn(() -> next("rule1"), "app-node01-srv01", "app-node01-srv03");

		// service, then staff id, then server name
		assertEquals("app-node02-srv01", next("other,rule2"));
		// Neither "other" nor "nobody" names a rule, so rule2 decides: center2, whose only app is
		// app-node02-srv01.
		assertEquals("app-node02-srv01", next("other,nobody,rule2"));
		// The first key that names a rule wins: rule1 gives center1, so a node01 app is served
		// even though rule2 follows.
		assertTrue(next("rule1,rule2,rule2").startsWith("app-node01-"));

		// None of these keys names a rule, and the empty string gives no key at all, so each call
		// must throw RoundRobinException.
		for (String rule : new String[] { "other", "other,nobody,host", "" }) {
			try {
				next(rule);
				fail(rule);
			} catch (RoundRobinException e) {
			}
		}

		// the periodic sync (client.sync.intvl) picks up a change of the apps node
		RegistryServer.set(RegisterConfig.RCApps, "app-node01-srv02,app-node02-srv01");
		// Two calls in a row returning srv02 show that it is the only live center1 app now; srv01
		// and srv03 have dropped out.
		RegistryServer.await(() -> "app-node01-srv02".equals(next("rule1")) && "app-node01-srv02".equals(next("rule1")));

		// when five of six apps go down, the live one is still found within client.roundrobin.maxtimes tries
		StringBuilder apps = new StringBuilder();
		StringBuilder addresses = new StringBuilder();
		for (int i = 1; i <= 6; i++) {
			apps.append(",app-node01-srv0").append(i);
			addresses.append(",app-node01-srv0").append(i).append("=127.0.0.1:1800").append(i);
		}
		RegistryServer.set(RegisterConfig.RCApps, apps.substring(1));
		RegistryServer.set(RegisterConfig.RCRouting, "rule1=center1|center1=" + apps.substring(1) + "|" + addresses.substring(1));
		// srv06 only exists in the new routing, so serving it shows the six-app routing is loaded.
		RegistryServer.await(() -> "app-node01-srv06".equals(next("rule1")));
		RegistryServer.set(RegisterConfig.RCApps, "app-node01-srv06");
		// Two hits in a row on srv06 show it is the only one left in the served block.
		RegistryServer.await(() -> "app-node01-srv06".equals(next("rule1")) && "app-node01-srv06".equals(next("rule1")));
	}
}
