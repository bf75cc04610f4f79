/*
 * Pushes routing and application-list bytes into ZooKeeper nodes through asynchronous calls. The
 * constructor opens a session, and write chains an exists call into a setData call whose callback
 * logs the outcome and calls the finish hook on success. main builds sample routing and
 * application strings and writes both nodes for two rounds, three seconds apart.
 */
package com.sylaza.register.config;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class RuntimeConfigWriter {

	private static final Logger log = Logger
			.getLogger(RuntimeConfigWriter.class);

	private ZooKeeper zk = null;

	/**
	 * Held only while the constructor creates the session.
	 */
	private ReentrantLock lock = new ReentrantLock();

	public RuntimeConfigWriter(String hosts, int sessionTimeout)
			throws IOException {
		lock.lock();
		try {
			// No watcher is passed, so session events get no handler here.
			zk = new ZooKeeper(hosts, sessionTimeout, null);
		} catch (IOException e) {
			throw e;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns at once; the result is only logged from the callback thread, so callers cannot tell
	 * whether the write succeeded.
	 */
	public void write(final String path, final byte data[]) {
		zk.exists(path, true, new AsyncCallback.StatCallback() {

			public void processResult(int rc, String path, Object ctx, Stat stat) {
				// Version -1 makes ZooKeeper apply the write whatever the node's current version
				// is. This runs whatever rc the exists call returned.
				zk.setData(path, data, -1, new AsyncCallback.StatCallback() {

					public void processResult(int rc, String path, Object ctx,
							Stat stat) {
						int version = -1;
						String result = "OK";
						try {

							// The setData callback gets a null stat when the write failed, for
							// example when the node is missing; that case is logged as an error.
							if (null == stat) {
								throw RegisterException.create(
										RegisterCode.ErrorCode.PathNotExists, "");
							}
							version = stat.getVersion();
							finish();
						} catch (Exception e) {
							result = "ERROR, " + e.getMessage();
							log.error(result, e);
						} finally {
							if (log.isDebugEnabled()) {
								log.debug("set " + path + " data "
										+ new String(data) + " at version "
										+ version + " " + result);
							}
						}
					}
				}, ctx);
			}
		}, this);
	}

	/**
	 * Empty hook, run only after a set that returned a stat.
	 */
	public void finish() {
	}

	public static void main(String args[]) throws IOException,
			InterruptedException {
		// Sections are split by "|": rule-to-center pairs, then center member lists split by ";",
		// then member-to-address pairs.
		StringBuilder rules = new StringBuilder();
		rules.append("rule1=center1,rule2=center2");
		rules.append("|");
		rules.append("center1=app-node03-srv01,app-node04-srv01,app-node03-srv03,app-node04-srv03");
		rules.append(";");
		rules.append("center2=app-node03-srv02,app-node04-srv02,app-node03-srv04,app-node04-srv04");
		rules.append("|");
		rules.append("app-node03-srv01=192.168.102.3:13001,app-node03-srv02=192.168.102.3:13002,app-node03-srv03=192.168.102.3:13003,app-node03-srv04=192.168.102.3:13004");
		rules.append(",");
		rules.append("app-node04-srv01=192.168.102.4:14001,app-node04-srv02=192.168.102.4:14002,app-node04-srv03=192.168.102.4:14003,app-node04-srv04=192.168.102.4:14004");
		
		StringBuilder apps = new StringBuilder();
		apps.append("app-node03-srv01,app-node03-srv02");
		apps.append(",");
		apps.append("app-node04-srv01,app-node04-srv02");

		String hosts = RegisterConfig.registerServers;
		RuntimeConfigWriter writer = new RuntimeConfigWriter(hosts, 10000);
		for(long i = 0;true;i++){
			writer.write(RegisterConfig.RCRouting, rules.toString().getBytes());
			writer.write(RegisterConfig.RCApps, apps.toString().getBytes());
			Thread.sleep(3000);
			// Stops after the second round (i is 0, then 1).
			if(i==1){
				break;
			}
		}
	}
}
