/*
 * Process-wide holder of the latest routing and apps payloads, parsed only when the raw bytes
 * differ from the stored ones, plus a registry of named background threads that call a Runnable at
 * a fixed interval.
 */
package com.sylaza.register.config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 运行时配置数据
 */
public class RuntimeConfigData {

	private static final Logger log = Logger.getLogger(RuntimeConfigData.class);

	private static RuntimeConfigData rcd = new RuntimeConfigData();

	private RoutingConfig routing;

	private byte[] routingData;

	private byte[] appsData;

	private String[] apps;

	/**
	 * Names of sync threads currently running; a thread removes its entry when it dies, so the
	 * name can be started again.
	 */
	private Map<String, Runnable> threads = new HashMap<String, Runnable>();

	private RuntimeConfigData() {
	}

	public synchronized static RuntimeConfigData getInstance() {
		return rcd;
	}

	/**
	 * 启动同步配置线程，同名线程只启动一次
	 * 
	 * @param runnable
	 * @param name
	 * @param intval
	 */
	public synchronized void startSyncThread(final Runnable runnable,
			final String name, final long intval) {
		if (name == null || this.threads.containsKey(name)) {
			return;
		}

		this.threads.put(name, runnable);

		// 启动同步配置后台线程
		Thread t = new Thread(name) {

			@Override
			public void run() {
				try {
					for (;;) {
						// 数据同步到本地
						Thread.sleep(intval);

						// The first run happens one interval after start, not immediately; any
						// exception from run ends the loop.
						runnable.run();
					}
				} catch (Exception ex) {
					log.error("同步线程终止", ex);

					synchronized (RuntimeConfigData.this) {
						threads.remove(name);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * 创建路由数据
	 * 
	 * @param data
	 * @throws RegisterException
	 */
	public synchronized boolean createRouting(byte[] data) {
		if (null != this.routingData && Arrays.equals(this.routingData, data)) {
			return false;
		}

		RoutingConfig rc = new RoutingConfig();
		// Parsing happens before the fields change, so a failed parse leaves the previous routing
		// and bytes in place.
		rc.create(data);

		this.routingData = data;
		this.routing = rc;
		
		if(log.isDebugEnabled()){
			log.debug("创建路由数据成功");
		}
		
		return true;
	}

	/**
	 * 创建APP数据
	 * 
	 * @param data
	 */
	public synchronized boolean createApps(byte[] data) {
		if (null != this.appsData && Arrays.equals(this.appsData, data)) {
			return false;
		}

		// e.g. "a1,a2" becomes ["a1","a2"].
		this.apps = new String(data).split(",");
		this.appsData = data;

		return true;
	}

	public RoutingConfig getRouting() {
		return this.routing;
	}

	public String[] getApps() {
		return this.apps;
	}
}
