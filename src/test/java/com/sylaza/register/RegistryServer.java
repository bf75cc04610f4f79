package com.sylaza.register;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sylaza.register.routing.RoundRobinException;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * In-process ZooKeeper server at register.servers of the test settings, holding the registry
 * tree. It stays up for the whole test JVM (ZKConnection.reset ends the process otherwise).
 */
public class RegistryServer {

	/**
	 * A single client shared by all tests. start() sets up the server and tree only on the first
	 * call.
	 */
	private static ZooKeeper zk;

	public static synchronized ZooKeeper start() throws Exception {
		if (null == zk) {
			// register.servers must be one "host:port" pair.
			String[] hostPort = RegisterConfig.registerServers.split(":");
			java.io.File dir = Files.createTempDirectory("zk").toFile();
			ServerCnxnFactory factory = ServerCnxnFactory.createFactory(
					new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 100);
			// 2000 ms tick time.
			factory.startup(new ZooKeeperServer(dir, dir, 2000));
			final CountDownLatch connected = new CountDownLatch(1);
			zk = new ZooKeeper(RegisterConfig.registerServers, 10000, event -> {
				if (Watcher.Event.KeeperState.SyncConnected == event.getState()) {
					connected.countDown();
				}
			});
			// The wait's result is ignored. If no session comes within 10 s, the creates below
			// fail instead.
			connected.await(10, TimeUnit.SECONDS);
			// Parents come before their children, because ZooKeeper only creates a node under an
			// existing parent.
			for (String path : new String[] { RegisterConfig.ROOT, RegisterConfig.RC, RegisterConfig.RCRouting,
					RegisterConfig.RCApps, RegisterConfig.APP, RegisterConfig.APP + "/node01",
					RegisterConfig.APP + "/node02", RegisterConfig.WEB }) {
				zk.create(path, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}
		}
		return zk;
	}

	public static void set(String path, String data) throws Exception {
		// Version -1 overwrites whatever version the node has.
		start().setData(path, data.getBytes(), -1);
	}

	public static String get(String path) throws Exception {
		// Both set and get use the platform charset, so text round-trips between them.
		return new String(start().getData(path, false, null));
	}

	/**
	 * Polls the condition for up to ten seconds. A RoundRobinException counts as not met yet: a
	 * next() that runs during a sync may find apps that just went down still in the arrays in use.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		for (;;) {
			try {
				if (condition.call()) {
					return;
				}
			} catch (RoundRobinException e) {
				// RoundRobinException is rethrown only after the deadline. Any other exception
				// ends the wait at once.
				if (System.currentTimeMillis() > end) {
					throw e;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			Thread.sleep(50);
		}
	}

	/** Asserts that next serves exactly the two apps, in turn. */
	public static void assertInTurn(Callable<String> next, String one, String other) throws Exception {
		String first = next.call();
		String second = next.call();
		assertEquals(new HashSet<String>(Arrays.asList(one, other)), new HashSet<String>(Arrays.asList(first, second)));
		// The third and fourth calls must repeat the first two, so the apps strictly alternate.
		assertEquals(first, next.call());
		assertEquals(second, next.call());
	}

	/** Runs a program's main, which never returns, on a daemon thread. */
	public static void runMain(final Callable<Void> main) {
		Thread t = new Thread(() -> {
			try {
				main.call();
			} catch (Exception e) {
				// A failure in main is only printed. The test then sees it as a condition that
				// never comes true.
				e.printStackTrace();
			}
		});
		// The thread is a daemon so the never-returning main does not keep the JVM alive.
		t.setDaemon(true);
		t.start();
	}
}
