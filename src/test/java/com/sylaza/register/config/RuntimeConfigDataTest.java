/*
 * Exercises the RuntimeConfigData singleton. createRouting and createApps return true only when
 * the bytes differ from what is stored, and a rejected routing payload leaves the stored object in
 * place. startSyncThread runs at most one thread per name, and a name can be used again once its
 * thread has ended.
 */
package com.sylaza.register.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylaza.register.RegisterException;
import com.sylaza.register.RegistryServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class RuntimeConfigDataTest {

	/**
	 * The singleton is shared by every test class in the JVM, not reset per test.
	 */
	private final RuntimeConfigData rcd = RuntimeConfigData.getInstance();

	@Test
	public void unchangedPayloadIsSkippedAndBadOneNotStored() {
		String routing = "rule1=center1|center1=app-node01-srv01|app-node01-srv01=127.0.0.1:18001";
		assertTrue(rcd.createRouting(routing.getBytes()));
		RoutingConfig stored = rcd.getRouting();
		// Identical bytes return false and keep the very same RoutingConfig object, which
		// assertSame checks.
		assertFalse(rcd.createRouting(routing.getBytes()));
		assertSame(stored, rcd.getRouting());

		try {
			// A payload with only a rules section is rejected, and the previous routing stays
			// stored.
			rcd.createRouting("rule1=center1".getBytes());
			fail();
		} catch (RegisterException e) {
		}
		assertSame(stored, rcd.getRouting());
		assertTrue(rcd.createRouting(routing.replace("rule1", "rule2").getBytes()));
		assertEquals("center1", rcd.getRouting().getCenter("rule2"));

		assertTrue(rcd.createApps("app-node01-srv01,app-node01-srv02".getBytes()));
		assertFalse(rcd.createApps("app-node01-srv01,app-node01-srv02".getBytes()));
		// The apps payload is split on commas, so two names give an array of two.
		assertEquals(2, rcd.getApps().length);
	}

	@Test
	public void oneSyncThreadPerNameUntilItEnds() throws Exception {
		final AtomicInteger first = new AtomicInteger();
		final AtomicInteger second = new AtomicInteger();
		// The task throws on its third run, and that ends this thread. Every 10 ms it runs again
		// until then.
		rcd.startSyncThread(() -> {
			if (first.incrementAndGet() == 3) {
				throw new IllegalStateException("ends the sync thread");
			}
		}, "sync", 10);
		// A second start under the same name while the first thread runs must be ignored.
		rcd.startSyncThread(second::incrementAndGet, "sync", 10);
		RegistryServer.await(() -> first.get() == 3);
		// 100 ms is ten 10 ms intervals, in which the second task would surely have run had its
		// thread started.
		Thread.sleep(100);
		assertEquals(0, second.get());

		// the name is free again once its thread has ended
		rcd.startSyncThread(second::incrementAndGet, "sync", 10);
		RegistryServer.await(() -> second.get() > 0);
		// The count stays at 3, so the first thread really stopped after throwing.
		assertEquals(3, first.get());
	}
}
