/*
 * Runs Register against the in-process ZooKeeper registry and the cen1 database seeded from
 * schema.sql. setUp starts the registry, builds the tables and inserts rules and apps, each with a
 * state of U or E. The first test runs main on a daemon thread and waits for the routing node to
 * match the rows in state U. It then checks that an unchanged payload is not rewritten, and that a
 * row switched to U is pushed. The other tests drive start through reflection to hit the failure
 * limit, and call main with bad input.
 */
package com.sylaza.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ailk.database.dbconn.ConnectionManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.h2.tools.RunScript;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterTest {

	/**
	 * Three '|' sections: rule=center pairs, then center=app lists split by ';', then app=ip:port.
	 * Only rows in state U appear, so rule3 and app-node02-srv01 are absent, and center1 lists
	 * srv01 and srv03 because both have center1 and U.
	 */
	private static final String ROUTING = "rule1=center1,rule2=center2"
			+ "|center1=app-node01-srv01,app-node01-srv03;center2=app-node01-srv02"
			+ "|app-node01-srv01=127.0.0.1:18001,app-node01-srv03=127.0.0.1:18003,app-node01-srv02=127.0.0.1:18002";

	@BeforeClass
	public static void setUp() throws Exception {
		RegistryServer.start();
		try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1")) {
			RunScript.execute(conn, new InputStreamReader(RegisterTest.class.getResourceAsStream("/schema.sql"), "UTF-8"));
			// rule3 starts in state E, which keeps it out of the first payload; the first test
			// later switches it to U.
			execute(conn, "insert into WD_SERVICE_ROUTE_RULE values ('rule1','center1','U'),('rule2','center2','U'),('rule3','center3','E')");
			execute(conn, "insert into WD_APP_ENTITY values ('app-node01-srv01','127.0.0.1',18001,'center1','U'),"
					+ "('app-node01-srv02','127.0.0.1',18002,'center2','U'),('app-node01-srv03','127.0.0.1',18003,'center1','U'),"
					+ "('app-node02-srv01','127.0.0.1',18004,'center2','E')");
		}
	}

	private static void execute(Connection conn, String sql) throws Exception {
		try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
			pstmt.executeUpdate();
		}
	}

	@Test
	public void mainPushesRowsInUseAndSkipsUnchangedOnes() throws Exception {
		// main takes the server name from this property; the last test shows that without it main
		// throws NameIsNull.
		System.setProperty("wade.server.name", "register-node01-srv01");
		RegistryServer.runMain(() -> {
			Register.main(new String[] { "cen1" });
			return null;
		});
		RegistryServer.await(() -> ROUTING.equals(RegistryServer.get(RegisterConfig.RCRouting)));
		// The znode version is taken once the expected payload is there. Any later write, even of
		// identical bytes, would raise it.
		int version = RegistryServer.start().exists(RegisterConfig.RCRouting, false).getVersion();
		// register.sync.intvl is 500 ms in the test settings
		Thread.sleep(1500);
		// Three sync rounds have passed, and none of them may have bumped the version.
		assertEquals(version, RegistryServer.start().exists(RegisterConfig.RCRouting, false).getVersion());

		try (Connection conn = ConnectionManagerFactory.getConnectionManager().getConnection("cen1")) {
			// Enabling rule3 changes the rules section, so the next sync must write a new payload.
			// center3 has no app row, so only the rules prefix is checked.
			execute(conn, "update WD_SERVICE_ROUTE_RULE set STATE = 'U' where RULE_NAME = 'rule3'");
		}
		RegistryServer.await(() -> RegistryServer.get(RegisterConfig.RCRouting)
				.startsWith("rule1=center1,rule2=center2,rule3=center3|"));
	}

	@Test(timeout = 10000)
	public void syncLoopEndsOnceFailuresPassTheLimit() throws Exception {
		Constructor<Register> constructor = Register.class.getDeclaredConstructor(String.class);
		constructor.setAccessible(true);
		// The constructor is private and takes the server name, so it is reached by reflection.
		Register register = constructor.newInstance("register-node01-srv02");
		register.setDataSourceName("cen1");
		Field failTimes = Register.class.getDeclaredField("syncFailTimes");
		failTimes.setAccessible(true);
		// Presetting the counter one past RegisterConfig.syncFailTimes makes the limit apply on
		// the first check, without any real failures. The ten-second timeout stops the test if
		// start loops instead.
		failTimes.setInt(register, RegisterConfig.syncFailTimes + 1);
		Method start = Register.class.getDeclaredMethod("start");
		start.setAccessible(true);
		try {
			start.invoke(register);
			fail("start() went on after closing its connection");
		} catch (InvocationTargetException e) {
			// Method.invoke wraps what start throws, so the RegisterException is read from
			// getCause.
			assertEquals(RegisterCode.MaxAsyncFailTimes, ((RegisterException) e.getCause()).getCode());
		}
	}

	@Test
	public void mainRejectsWrongArgumentsAndMissingName() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream usage = new ByteArrayOutputStream();
		System.setOut(new PrintStream(usage, true, "UTF-8"));
		try {
			// With no arguments, main prints its usage to System.out and returns without throwing.
			// Output is captured here and restored in finally.
			Register.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertTrue(usage.toString("UTF-8").contains("com.sylaza.register.Register cen1"));

		// clearProperty returns the old value, which is put back in finally so later tests still
		// have a server name.
		String name = System.clearProperty("wade.server.name");
		try {
			Register.main(new String[] { "cen1" });
			fail("no wade.server.name");
		} catch (RegisterException e) {
			assertEquals(RegisterCode.NameIsNull, e.getCode());
		} finally {
			if (null != name) {
				System.setProperty("wade.server.name", name);
			}
		}
	}
}
