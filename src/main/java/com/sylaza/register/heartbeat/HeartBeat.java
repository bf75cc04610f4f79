/*
 * Keeps one process's routing data in step with ZooKeeper and publishes which applications pass
 * health probes. The single instance reads its name from a system property and registers a
 * connection listener. The listener syncs routing when a watch fires and starts a periodic sync
 * task on the first connect. startup then loops forever, running a probe round and sleeping.
 * ProbeExecutor calls write with the healthy list, and run, the periodic task, stops everything
 * once too many syncs fail in a row.
 */
package com.sylaza.register.heartbeat;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;
import com.sylaza.register.config.RuntimeConfigData;
import com.sylaza.register.zk.ZKConnection;
import com.sylaza.register.zk.event.ConnectEventListener;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.zookeeper.data.Stat;

public class HeartBeat implements Runnable {

	private static final Logger log = Logger.getLogger(HeartBeat.class);

	private static HeartBeat heartbeat = null;

	private String name = null;

	private ZKConnection connect = null;

	/**
	 * 是否同步任务已启动
	 */
	private boolean syncTaskStarted = false;

	/**
	 * <p>
	 * 记录同步失败次数
	 * </p>
	 */
	private int syncFailTimes = 1;

	/**
	 * <p>
	 * 最大允许同步失效次数
	 * </p>
	 */
	private int maxSyncFailTimes = RegisterConfig.syncFailTimes;

	/**
	 * 当前APP状态数据
	 */
	private byte[] data = null;

	private HeartBeat() {
		// 初始化名称
		String name = System.getProperty("wade.server.name");
		if (null == name) {
			throw RegisterException.create(RegisterCode.ErrorCode.NameIsNull,
					"-Dwade.server.name");
		}
		this.name = name;
		// 注册会话监视
		this.connect = new ZKConnection();
		// The flag keeps a reconnect from starting a second sync task.
		this.connect.registerConnectEventListener(new ConnectEventListener() {

			public void onWatched() {
				try {
					syncConfig();
				} catch (Exception e) {
					log.error("注册中心首次同步配置异常", e);
				}
			}

			public void onConnected() {
				if (!syncTaskStarted) {
					startSyncTask();
					syncTaskStarted = true;
				}
			}
		});
	}

	/**
	 * Builds the instance lazily under the class lock. The syncFailTimes check runs on every call,
	 * after construction.
	 */
	public static synchronized HeartBeat getHeartBeat() {
		if (null == heartbeat) {
			heartbeat = new HeartBeat();
		}
		if (RegisterConfig.syncFailTimes <= 0) {
			throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
					"syncFailTimes <= 0");
		}
		return heartbeat;
	}

	/**
	 * The interrupt is only logged, so the loop keeps probing.
	 */
	public void startup() throws IOException {
		connect.connect();
		while (true) {
			// 心跳探测
			ProbeExecutor.getExecutor().execute();
			// 休眠
			try {
				Thread.sleep(RegisterConfig.heartbeatIntvl);
			} catch (InterruptedException e) {
				log.error("心跳异常", e);
			}
		}
	}

	/**
	 * Skips the call when the bytes equal the last successful write. The version read by exists is
	 * passed to setData, so a change made by someone else in between makes ZooKeeper reject the
	 * write instead of overwriting it. data is updated only after setData returns.
	 */
	public void write(byte[] d) throws Exception {
		if (null != this.data && Arrays.equals(this.data, d)) {
			return;
		}
		if (log.isInfoEnabled()) {
			log.info("当前APP状态" + (null == this.data ? null : new String(this.data)));
		}

		if (null == this.connect) {
			throw RegisterException.create(RegisterCode.ErrorCode.ZKNotInitialized,
					getName());
		}

		try {
			Stat stat = connect.getZooKeeper().exists(RegisterConfig.RCApps,
					false);
			if (null == stat) {
				throw RegisterException.create(RegisterCode.ErrorCode.PathNotExists,
						RegisterConfig.RCApps);
			}

			connect.getZooKeeper().setData(RegisterConfig.RCApps, d,
					stat.getVersion());
			this.data = d;
			if (log.isInfoEnabled()) {
				log.info("成功将APP状态写入到注册中心" + new String(d));
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * The counter starts at 1 and a success resets it to 0. For example, with a maximum of 3,
	 * three failures from zero reach 3 and the task keeps going; the fourth makes it 4, so the
	 * next run closes the session, shuts down the probe pool and throws.
	 */
	public void run() {
		if (this.syncFailTimes > this.maxSyncFailTimes) {
			try {
				this.connect.close();
			} catch (InterruptedException e) {
				log.error("连续同步失败" + this.syncFailTimes + "次，注册中心异常", e);
			} finally {
				ProbeExecutor.shutdown();
				log.error("连续同步失败" + this.syncFailTimes + "次，注册中心异常，已强制终断");
			}
			throw RegisterException.create(RegisterCode.ErrorCode.MaxAsyncFailTimes,
					String.valueOf(this.syncFailTimes));
		}
		try {
			this.syncConfig();
			this.syncFailTimes = 0;
		} catch (Exception e) {
			this.syncFailTimes += 1;
		}
	}

	/**
	 * Hands this Runnable, the server name and the client sync interval to RuntimeConfigData.
	 */
	private void startSyncTask() {
		RuntimeConfigData.getInstance().startSyncThread(this, this.getName(),
				RegisterConfig.clientSyncIntvl);
	}

	private void syncConfig() throws Exception {
		try {
			Stat stat = connect.getZooKeeper().exists(RegisterConfig.RCRouting,
					false);
			if (null == stat) {
				throw RegisterException.create(RegisterCode.ErrorCode.PathNotExists,
						RegisterConfig.RCRouting);
			}

			RuntimeConfigData rcd = RuntimeConfigData.getInstance();

			byte[] config = connect.getZooKeeper().getData(
					RegisterConfig.RCRouting, false, stat);
			// The routing data is rebuilt from the node's bytes, and success is logged only when
			// createRouting reports true.
			boolean created = rcd.createRouting(config);
			if (created && log.isInfoEnabled()) {
				log.info("同步路由配置数据完成");
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public static void main(String args[]) throws IOException {
		System.setProperty("wade.server.name", "heartbeat-node03-srv01");
		byte[] d1 = "app-node05-srv02,app-node04-srv04,app-node02-srv02,app-node04-srv02,app-node04-srv03,app-node03-srv03,app-node03-srv04,app-node03-srv01,app-node03-srv02,app-node01-srv02"
				.getBytes();
		byte[] d2 = "app-node05-srv02,app-node04-srv04,app-node02-srv02,app-node04-srv02,app-node04-srv03,app-node03-srv03,app-node03-srv04,app-node03-srv01,app-node03-srv02,app-node01-srv02"
				.getBytes();
		System.out.println(Arrays.equals(d1, d2));
		getHeartBeat().startup();
	}
}
