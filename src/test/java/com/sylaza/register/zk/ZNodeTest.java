/*
 * Runs AppZNode.main, then registers an AppZNode and a WebZNode, and checks what WebZNode.next
 * serves for rule1. It must alternate between the two apps with live nodes, drop one once its
 * AppZNode is closed, and follow a routing change that adds a new host and rule.
 */
package com.sylaza.register.zk;

import static org.junit.Assert.fail;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegistryServer;
import com.sylaza.register.routing.RoundRobinException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

public class ZNodeTest {

	private static String next() throws Exception {
		return WebZNode.next("rule1").getName();
	}

	@Test
	public void webZNodeRoutesAppsWithALiveNode() throws Exception {
		RegistryServer.set(RegisterConfig.RCRouting, "rule1=center1|center1=app-node01-srv01,app-node01-srv04,app-node02-srv09"
				+ "|app-node01-srv01=127.0.0.1:18001,app-node01-srv04=127.0.0.1:18004,app-node02-srv09=127.0.0.1:18009");
		RegistryServer.runMain(() -> {
			AppZNode.main(new String[0]);
			return null;
		});
		// Waits until main has created three children under each of the two host nodes.
		RegistryServer.await(() -> RegistryServer.start().getChildren(RegisterConfig.APP + "/node01", false).size() == 3
				&& RegistryServer.start().getChildren(RegisterConfig.APP + "/node02", false).size() == 3);
		// Its registration lasts until close() below.
		AppZNode app = new AppZNode("app-node01-srv04", RegisterConfig.registerServers, RegisterConfig.registerSessionTimeout);
		app.registe();

		new WebZNode("web-node01-srv01", RegisterConfig.registerServers, RegisterConfig.registerSessionTimeout).registe();
		RegistryServer.assertInTurn(ZNodeTest::next, "app-node01-srv01", "app-node01-srv04");
		try {
			WebZNode.next("other");
			fail();
		} catch (RoundRobinException e) {
		}

		app.close();
		// Two hits in a row on srv01 show that srv04 left with its closed node.
		RegistryServer.await(() -> "app-node01-srv01".equals(next()) && "app-node01-srv01".equals(next()));

		// a host that a routing change adds is followed as well
		RegistryServer.start().create(RegisterConfig.APP + "/node03", new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		RegistryServer.set(RegisterConfig.RCRouting, "rule1=center1,rule3=center1|center1=app-node01-srv01,app-node03-srv01"
				+ "|app-node01-srv01=127.0.0.1:18001,app-node03-srv01=127.0.0.1:18031");
		// Before the new routing is loaded, next("rule3") throws RoundRobinException, which await
		// treats as not met yet.
		RegistryServer.await(() -> null != WebZNode.next("rule3"));
		new AppZNode("app-node03-srv01", RegisterConfig.registerServers, RegisterConfig.registerSessionTimeout).registe();
		// Either of two calls is accepted, since srv01 and srv03 alternate.
		RegistryServer.await(() -> "app-node03-srv01".equals(next()) || "app-node03-srv01".equals(next()));
	}
}
