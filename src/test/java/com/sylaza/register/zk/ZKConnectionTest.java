/*
 * Checks that ZKConnection.connect throws an IOException while no registry is listening, and that
 * a later connect on the same object succeeds. onConnected must fire exactly once.
 */
package com.sylaza.register.zk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sylaza.register.RegistryServer;
import com.sylaza.register.zk.event.ConnectEventListener;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.ZooKeeper;
import org.junit.Test;

public class ZKConnectionTest {

	@Test
	public void connectsOnceTheRegistryIsUpAfterAFailedTry() throws Exception {
		final AtomicInteger connected = new AtomicInteger();
		ZKConnection conn = new ZKConnection();
		conn.registerConnectEventListener(new ConnectEventListener() {
			public void onWatched() {
			}

			public void onConnected() {
				connected.incrementAndGet();
			}
		});
		try {
			// the registry server is not started yet
			conn.connect();
			fail("connected with no registry");
		} catch (IOException e) {
		}

		RegistryServer.start();
		conn.connect();
		assertEquals(ZooKeeper.States.CONNECTED, conn.getZooKeeper().getState());
		// The failed attempt did not call onConnected, so the count is exactly 1.
		assertEquals(1, connected.get());
	}
}
