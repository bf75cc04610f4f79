/*
 * Runs HeartBeat against a local HTTP server acting as a live app and a closed port acting as a
 * dead one. The first test runs main and checks three things: the apps node gets only the live
 * app, it is written once heartbeatSuccCnt probes have reached the app, and it is not rewritten
 * while nothing changes. The second drives one HttpRunnable directly: it becomes OK only after two
 * successes in a row, and any failure resets the count.
 */
package com.sylaza.register.heartbeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegistryServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.data.Stat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeartBeatTest {

	/**
	 * Status code the fake app answers with; the probe test flips it to 500 and back.
	 */
	private static final AtomicInteger status = new AtomicInteger(200);
	/** When each probe reached the app. */
	private static final Queue<Long> probes = new ConcurrentLinkedQueue<Long>();
	private static HttpServer app;
	private static String liveUrl;
	private static int deadPort;

	@BeforeClass
	public static void setUp() throws Exception {
		// Port 0 lets the system choose a free port.
		app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		app.createContext(RegisterConfig.heartbeatURL, exchange -> {
			probes.add(System.currentTimeMillis());
			// a probe that takes a while, as over a network
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
			// A length of -1 tells HttpServer there is no response body.
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		// A cached pool lets probes overlap instead of queuing behind each other's 100 ms sleep.
		app.setExecutor(Executors.newCachedThreadPool());
		app.start();
		liveUrl = "http://127.0.0.1:" + app.getAddress().getPort() + RegisterConfig.heartbeatURL;
		// Binding and closing a socket yields a port with nothing listening, so connections there
		// are refused.
		try (ServerSocket socket = new ServerSocket(0, 1, app.getAddress().getAddress())) {
			deadPort = socket.getLocalPort();
		}
	}

	@AfterClass
	public static void tearDown() {
		app.stop(0);
	}

	@Test
	public void mainWritesOnlyTheLiveAppAndDoesNotRewriteIt() throws Exception {
		// probes is static and shared, so earlier probes are dropped before counting.
		probes.clear();
		RegistryServer.set(RegisterConfig.RCRouting, "rule1=center1|center1=app-node01-srv01,app-node01-srv02"
				+ "|app-node01-srv01=127.0.0.1:" + app.getAddress().getPort() + ",app-node01-srv02=127.0.0.1:" + deadPort);
		RegistryServer.runMain(() -> {
			HeartBeat.main(new String[0]);
			return null;
		});
		RegistryServer.await(() -> "app-node01-srv01".equals(RegistryServer.get(RegisterConfig.RCApps)));
		Stat stat = RegistryServer.start().exists(RegisterConfig.RCApps, false);
		int version = stat.getVersion();
		// written on the round of the second success in a row, once that round's probes are back
		int before = 0;
		for (long probe : probes) {
			// Counts probes that reached the app before the node's modification time. With
			// heartbeatSuccCnt of 2, exactly two do; a third would mean the write came a round
			// late.
			before += probe < stat.getMtime() ? 1 : 0;
		}
		assertEquals(RegisterConfig.heartbeatSuccCnt, before);
		// several heartbeat (200 ms) and routing sync (300 ms) rounds with nothing changed
		Thread.sleep(1500);
		// An unchanged version shows the same live set was not written again.
		assertEquals(version, RegistryServer.start().exists(RegisterConfig.RCApps, false).getVersion());
	}

	@Test
	public void probeIsOkOnlyAfterTwoSuccessesInARow() {
		HttpRunnable probe = new HttpRunnable("app-node01-srv01", new AtomicInteger());
		probe.setUrl(liveUrl);
		probe.run();
		// One success is not enough.
		assertFalse(probe.isOK());
		probe.run();
		assertTrue(probe.isOK());

		status.set(500);
		probe.run();
		// A single 500 makes it not OK at once.
		assertFalse(probe.isOK());
		status.set(200);
		probe.run();
		// The success count restarted, so one 200 is not enough.
		assertFalse(probe.isOK());
		probe.run();
		assertTrue(probe.isOK());

		probe.setUrl("http://127.0.0.1:" + deadPort + RegisterConfig.heartbeatURL);
		probe.run();
		// A refused connection counts as a failure, like the 500.
		assertFalse(probe.isOK());
		probe.setUrl(liveUrl);
		probe.run();
		assertFalse(probe.isOK());
	}
}
