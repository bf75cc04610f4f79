/*
 * Checks RuntimeConfigWriter and RuntimeConfigReader against the in-process registry. The writer
 * stores bytes at a node path. The reader must be started before read; read then fills
 * RuntimeConfigData with the routing, which keeps up with later writes to the node, including one
 * made while the reader's session was expired.
 */
package com.sylaza.register.config;

import static org.junit.Assert.fail;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;
import com.sylaza.register.RegistryServer;

import java.lang.reflect.Field;

import org.apache.zookeeper.ZooKeeper;
import org.junit.BeforeClass;
import org.junit.Test;

public class RuntimeConfigToolsTest {

	private static final String ROUTING = "rule1=center1|center1=app-node01-srv01|app-node01-srv01=127.0.0.1:18001";

	@BeforeClass
	public static void setUp() throws Exception {
		RegistryServer.start();
	}

	@Test
	public void writerStoresBothPayloads() throws Exception {
		// Server list and a 3000 ms session timeout.
		RuntimeConfigWriter writer = new RuntimeConfigWriter(RegisterConfig.registerServers, 3000);
		writer.write(RegisterConfig.RCRouting, ROUTING.getBytes());
		writer.write(RegisterConfig.RCApps, "app-node01-srv01".getBytes());
		// Polls until both nodes hold exactly the bytes written.
		RegistryServer.await(() -> ROUTING.equals(RegistryServer.get(RegisterConfig.RCRouting))
				&& "app-node01-srv01".equals(RegistryServer.get(RegisterConfig.RCApps)));
	}

	@Test
	public void readerFollowsRoutingChanges() throws Exception {
		RegistryServer.set(RegisterConfig.RCRouting, ROUTING);
		RuntimeConfigReader reader = new RuntimeConfigReader(RegisterConfig.registerServers, 3000);
		try {
			// read before start must throw RegisterException.
			reader.read(RegisterConfig.RCRouting);
			fail("read before start");
		} catch (RegisterException e) {
		}
		reader.start();
		reader.read(RegisterConfig.RCRouting);
		final RuntimeConfigData rcd = RuntimeConfigData.getInstance();
		// Polled rather than checked at once, since the routing may reach RuntimeConfigData after
		// read returns.
		RegistryServer.await(() -> null != rcd.getRouting() && "center1".equals(rcd.getRouting().getCenter("rule1")));

		// Only the rule name changes, and no further read call is made; the reader must pick the
		// change up itself.
		RegistryServer.set(RegisterConfig.RCRouting, ROUTING.replace("rule1", "rule2"));
		RegistryServer.await(() -> "center1".equals(rcd.getRouting().getCenter("rule2")));

		// a change made while the session is expired is read once the reader has reconnected
		Field zk = RuntimeConfigReader.class.getDeclaredField("zk");
		zk.setAccessible(true);
		((ZooKeeper) zk.get(reader)).getTestable().injectSessionExpiration();
		// Written while the reader's session is expired, so it must be read after the reconnect.
		RegistryServer.set(RegisterConfig.RCRouting, ROUTING.replace("rule1", "rule3"));
		RegistryServer.await(() -> "center1".equals(rcd.getRouting().getCenter("rule3")));
	}
}
