/*
 * Client-side router that keeps a local copy of routing rules and app liveness read from ZooKeeper
 * and picks an app instance per request by round robin. The constructor hooks a connection
 * listener: each watch notification runs syncConfig, and the first connect starts a background
 * thread that calls run every clientSyncIntvl ms. syncConfig reads the routing and apps nodes and
 * hands the bytes to the shared RuntimeConfigData. When either changed, it builds fresh per-center
 * round-robin arrays and publishes them through the volatile routing and array fields. next
 * resolves a rule to a center via route and asks that center's array for the next app.
 */
package com.sylaza.register.client;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;
import com.sylaza.register.config.RoutingConfig;
import com.sylaza.register.config.RuntimeConfigData;
import com.sylaza.register.heartbeat.ProbeExecutor;
import com.sylaza.register.routing.AppEntity;
import com.sylaza.register.routing.RoundRobinArray;
import com.sylaza.register.routing.RoundRobinCode;
import com.sylaza.register.routing.RoundRobinException;
import com.sylaza.register.zk.ZKConnection;
import com.sylaza.register.zk.event.ConnectEventListener;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 服务注册中心客户端 周期向注册中心同步配置
 */
public class AppRouter implements Runnable {

	private static final Logger log = Logger.getLogger(AppRouter.class);

	/**
	 * Lazily created singleton; getClient is synchronized, so only one instance is built.
	 */
	private static AppRouter client = null;

	/**
	 * Replaced as a whole by syncConfig and read without locking by route; it is only set by a
	 * sync that finds changed data, and next relies on it being set.
	 */
	private volatile RoutingConfig routing;

	private String name;

	private ZKConnection connect;

	/**
	 * Guards startSyncTask so reconnects reuse the running sync thread; RuntimeConfigData also
	 * ignores a second start under the same name.
	 */
	private boolean syncTaskStarted = false;

	/**
	 * Counts consecutive sync failures in run; a success resets it to 0, and once it exceeds
	 * maxSyncFailTimes the next run shuts the client down.
	 */
	private int syncFailTimes = 1;

	private int maxSyncFailTimes = RegisterConfig.syncFailTimes;

	/**
	 * Maps each center name to the round-robin array of its apps; only syncConfig assigns it,
	 * always with a freshly built map, after routing.
	 */
	private volatile Map<String, RoundRobinArray<AppEntity>> array;

	private AppRouter() {
		// 注册中心名称
		String name = System.getProperty("wade.server.name");
		// Without the JVM property the router cannot be built, so getClient fails with NameIsNull.
		if (null == name) {
			throw RegisterException.create(RegisterCode.ErrorCode.NameIsNull,
					"-Dwade.server.name");
		}
		this.name = name;
		this.connect = new ZKConnection();
		// Errors in onWatched are only logged, so a failed sync there leaves the previously
		// published routing and arrays in use.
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
	 * 启动注册客户端 连接注册中心
	 * 
	 * @throws IOException
	 */
	public void startup() throws IOException {
		// Connects only once: a later startup call while a ZooKeeper handle exists does nothing.
		if (null != this.connect && null == this.connect.getZooKeeper()) {
			this.connect.connect();
		}
	}

	/**
	 * 得到客户端注册客户端，名称取自JVM参数：-Dwade.server.name
	 * 
	 * @return
	 */
	public final static synchronized AppRouter getClient() {
		if (null == client) {
			client = new AppRouter();
		}

		// The configured failure limit is checked on every call, after the instance exists, so an
		// invalid limit makes every getClient call throw.
		if (RegisterConfig.syncFailTimes <= 0) {
			throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
					"syncFailTimes <= 0");
		}

		return client;
	}

	/**
	 * 轮循获取下一进程
	 * 
	 * @param rule
	 *            路由规则：serviceName[,staffId[,serverName]]
	 * @return
	 */
	public AppEntity next(String rule) throws RoundRobinException,
			InterruptedException {
		String center = this.route(rule);
		if (null != center && center.length() > 0) {
			RoundRobinArray<AppEntity> rra = this.array.get(center);
			// A center named by a rule but dropped by createAppCenter, or absent from the centers
			// section, has no array and gives ArrayNotDefined.
			if (null == rra) {
				throw RoundRobinException.create(RoundRobinCode.ErrorCode.ArrayNotDefined,
						center);
			}

			return rra.next(RegisterConfig.clientRoundRobinMaxTimes);
		} else {
			// Reached when route returns null or an empty string, e.g. when the last lookup yields
			// an empty center string.
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.CenterNotDefined, center);
		}
	}

	private String route(String ruleName) throws RoundRobinException {
		// Only the first three comma-separated parts count; e.g. "*,SUPERUSR" gives serviceName
		// "*" and staffId "SUPERUSR" with serverName null.
		String[] params = ruleName.split(",");
		String serviceName = null;
		String staffId = null;
		String serverName = null;
		if (params.length == 1) {
			serviceName = params[0];
		} else if (params.length == 2) {
			serviceName = params[0];
			staffId = params[1];
		} else {
			serviceName = params[0];
			staffId = params[1];
			serverName = params[2];
		}

		if (null != serviceName && serviceName.length() > 0) {
			// All three parts are looked up in the same rules map, in the order service, staff,
			// server, and the first non-empty center wins; null keys simply miss in the HashMap.
			String rule = this.routing.getCenter(serviceName);
			// 全局服务规则匹配
			if (null != rule && rule.length() > 0) {
				return rule;
			} else {
				// 全局用户规则匹配
				rule = this.routing.getCenter(staffId);
				if (null != rule && rule.length() > 0) {
					return rule;
				} else {
					// 全局主机规则匹配
					rule = this.routing.getCenter(serverName);
					if (null != rule && rule.length() > 0) {
						return rule;
					}
				}
			}

			// 所有规则均未匹配
			if (null == rule) {
				// rule here holds the server lookup's result; only a null result raises
				// CenterNotDefined listing all three parts, while an empty string falls through to
				// return null.
				StringBuilder err = new StringBuilder();
				err.append("serviceName=");
				err.append(serviceName);
				err.append(",");
				err.append("staffId=");
				err.append(staffId);
				err.append(",");
				err.append("ipAddr=");
				err.append(serverName);
				throw RoundRobinException.create(RoundRobinCode.ErrorCode.CenterNotDefined,
						err.toString());
			}

			return null;
		} else {
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.NameIsNullOrEmpty,
					serviceName);
		}
	}

	/**
	 * 启动注册客户端 同步配置任务
	 */
	public void run() {

		// Example with maxSyncFailTimes 3: after a success the counter is 0, four failed runs
		// raise it to 4, and the fifth run closes the connection, stops ProbeExecutor and throws,
		// which ends the sync thread's loop in RuntimeConfigData.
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

			// Reset after any sync that completes, including the no-change early return in
			// syncConfig.
			this.syncFailTimes = 0;
		} catch (Exception e) {
			this.syncFailTimes++;
			log.error("连续同步失败" + this.syncFailTimes + "次", e);
		}
	}

	private void startSyncTask() {
		// 启动配置同步任务
		RuntimeConfigData.getInstance().startSyncThread(this, this.getName(),
				RegisterConfig.clientSyncIntvl);
	}

	/**
	 * Synchronized because the sync thread's run and the listener's onWatched can call it at the
	 * same time.
	 */
	private synchronized void syncConfig() throws Exception {
		try {

			long start = System.currentTimeMillis();

			ZooKeeper zk = this.connect.getZooKeeper();

			Stat stat = zk.exists(RegisterConfig.RCRouting, false);
			// Without the routing node the sync fails, and run counts it as a failure.
			if (null == stat) {
				throw RegisterException.create(RegisterCode.ErrorCode.PathNotExists,
						RegisterConfig.RCRouting);
			}

			// 获取路由规则
			RuntimeConfigData rcd = RuntimeConfigData.getInstance();
			byte[] config = zk.getData(RegisterConfig.RCRouting, false, stat);
			// Each create call returns false when the bytes equal the last stored ones; both run
			// before the check so RuntimeConfigData keeps both payloads current.
			boolean createRouting = rcd.createRouting(config);

			// 获取进程APP状态
			byte[] appconfig = zk.getData(RegisterConfig.RCApps, false, stat);
			boolean createApps = rcd.createApps(appconfig);

			// Neither node changed, so the current arrays and entity states are kept as they are.
			if (!createRouting && !createApps) {
				return;
			}

			// When only the apps node changed, this is the previously built RoutingConfig, whose
			// entities are also in the arrays currently served.
			RoutingConfig newRouting = rcd.getRouting();
			// 创建后的并未更新状态
			Map<String, RoundRobinArray<AppEntity>> newArray = this
					.createAppCenter(newRouting);
			// 同步APP
			String[] apps = rcd.getApps();
			this.syncAppEntity(newRouting, newArray, apps);

			// 更新路由本地
			this.routing = newRouting;
			// Arrays are fully built and statuses set before publishing, so readers never see a
			// half-filled map; routing is set first, so a concurrent next may briefly pair the new
			// routing with the old arrays.
			this.array = newArray;

			if (log.isInfoEnabled()) {
				log.info("同步所有APP状态完成，耗时" + (System.currentTimeMillis() - start)
						+ "ms");

				Iterator<String> rras = this.array.keySet().iterator();
				while (rras.hasNext()) {
					String item = rras.next();
					log.info("服务中心" + item + ":" + this.array.get(item).print());
				}
			}

		} catch (Exception e) {
			// Rethrown unchanged so run can count the failure.
			throw e;
		}
	}

	private void syncAppEntity(RoutingConfig routing,
			Map<String, RoundRobinArray<AppEntity>> array, String[] apps) {

		// Apps missing from the live apps payload are marked down, in their array too, since the
		// arrays were built from the apps' previous state; listed apps belonging to a built center
		// are marked up below. Listed apps are not marked down on the way: the arrays in use share
		// these entities, and next() would skip them until the new arrays are in place.
		Map<String, AppEntity> newApps = routing.getApps();
		Set<String> live = new HashSet<String>(Arrays.asList(apps));
		// APP状态置为0
		Iterator<String> iter = newApps.keySet().iterator();
		while (iter.hasNext()) {
			String app = iter.next();
			// Listed apps are left to the second loop.
			if (live.contains(app)) {
				continue;
			}
			AppEntity entity = routing.getAppEntity(app);
			entity.setOK(false);
			RoundRobinArray<AppEntity> rra = array.get(entity.getCenter());
			if (null != rra) {
				rra.update(entity);
			}
		}

		// Names with no entity, no center, or a center without an array are skipped and keep their
		// current status.
		for (String app : apps) {
			AppEntity entity = routing.getAppEntity(app);
			if (null != entity) {
				String center = entity.getCenter();
				if (null != center) {
					RoundRobinArray<AppEntity> rra = array.get(center);
					if (null != rra) {
						entity.setOK(true);
						rra.update(entity);
						if (log.isInfoEnabled()) {
							log.info("更新App状态" + entity);
						}
					}
				}
			}
		}
	}

	private Map<String, RoundRobinArray<AppEntity>> createAppCenter(
			RoutingConfig routing) {
		Map<String, Set<String>> centers = routing.getCenters();
		Map<String, RoundRobinArray<AppEntity>> array = new HashMap<String, RoundRobinArray<AppEntity>>();
		Iterator<String> iter = centers.keySet().iterator();
		while (iter.hasNext()) {
			String center = iter.next();
			// Anonymous subclass telling the array to key entries by app name and to treat isOK as
			// availability; capacity comes from roundRobinArrayMaxLength.
			RoundRobinArray<AppEntity> rra = new RoundRobinArray<AppEntity>(
					AppEntity.class, RegisterConfig.roundRobinArrayMaxLength) {
				@Override
				protected String getKey(AppEntity entity) {
					return entity.getName();
				}

				@Override
				protected boolean isOK(AppEntity entity) {
					return entity.isOK();
				}
			};

			Set<String> app = centers.get(center);
			try {
				for (String name : app) {
					// RoutingConfig添加注册AppEntity时，已经将AppEntity的center设置了
					rra.add(routing.getAppEntity(name));
				}
			} catch (RoundRobinException e) {
				// A center whose array rejects an app is left out of the map entirely, so next
				// later reports ArrayNotDefined for it.
				log.error("异常创建轮循数组" + center, e);
				continue;
			}

			array.put(center, rra);
			if (log.isDebugEnabled()) {
				log.debug("创建轮循数组" + center + ":" + rra.print());
			}
		}

		return array;
	}

	public String getName() {
		return name;
	}

	public static void main(String[] args) throws IOException,
			RoundRobinException, InterruptedException {
		// Sets the name the constructor requires before getClient creates the instance.
		System.setProperty("wade.server.name", "web-ngboss-node01-srv01");

		AppRouter client = AppRouter.getClient();

		client.startup();

		long count = 0;
		// Demo loop alternating a staff rule and a server rule, each followed by a service rule
		// lookup; errors are logged and the loop goes on.
		while (true) {
			count++;
			try {

				AppEntity entity;
				if (count % 2 == 0) {
					entity = client.next("*,SUPERUSR");
					log.info("轮循获取App信息:" + entity.toString());
				} else {
					entity = client.next("*,*,web-node04-srv04");
					log.info("轮循获取App信息:" + entity.toString());
				}

				entity = client.next("ProductChange.TradeReg");
				log.info("轮循获取App信息:" + entity.toString());
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
}
