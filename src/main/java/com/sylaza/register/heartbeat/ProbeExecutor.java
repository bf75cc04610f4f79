/*
 * Runs one round of HTTP probes over every application in the current routing data and then
 * publishes the names of healthy applications. It keeps one HttpRunnable per name across rounds,
 * so success streaks carry over, and rebuilds each URL from the entity's ip and port every round.
 * It waits on the shared counter until every submitted probe has reported, then joins the healthy
 * names with commas and passes them to HeartBeat.write.
 */
package com.sylaza.register.heartbeat;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.config.RuntimeConfigData;
import com.sylaza.register.routing.AppEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class ProbeExecutor {

	private final static Logger log = Logger.getLogger(ProbeExecutor.class);

	/**
	 * One static pool serves every round, and HeartBeat shuts it down after repeated sync
	 * failures.
	 */
	private static ExecutorService executor = Executors
			.newFixedThreadPool(RegisterConfig.heartbeatMaxThreadSize);

	private Map<String, HttpRunnable> runables = new HashMap<String, HttpRunnable>();

	/**
	 * Counts the probes of the current round; every runnable shares it, and it is set back to 0 at
	 * the start of each round.
	 */
	private AtomicInteger counter = new AtomicInteger(0);

	private ProbeExecutor() {
	}

	private static ProbeExecutor pe = new ProbeExecutor();

	public static ProbeExecutor getExecutor() {
		return pe;
	}

	public static final void shutdown() {
		executor.shutdown();
	}

	/**
	 * 循环调用每个app的心跳
	 * 
	 */
	public void execute() {
		RuntimeConfigData rcd = RuntimeConfigData.getInstance();
		Map<String, AppEntity> apps = rcd.getRouting().getApps();
		Iterator<String> iter = apps.keySet().iterator();
		// Reset before any probe is submitted, so a probe from this round cannot be lost by the
		// reset.
		counter.set(0);
		int count = apps.size();
		while (iter.hasNext()) {
			String name = iter.next();
			AppEntity entity = apps.get(name);
			HttpRunnable runnable = runables.get(name);
			if (null == runnable) {
				runnable = new HttpRunnable(name, counter);
				if (log.isDebugEnabled()) {
					log.debug("添加探测结点" + name);
				}
				runables.put(name, runnable);
			}
			StringBuilder url = new StringBuilder();
			url.append("http://");
			url.append(entity.getIp());
			url.append(":");
			url.append(entity.getPort());
			url.append(RegisterConfig.heartbeatURL);
			runnable.setUrl(url.toString());
			executor.execute(runnable);
		}
		// 等待本轮探测全部完成
		while (count > counter.get()) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				break;
			}
		}
		// 计数器未超过APP数量时汇总探测结果
		if (count >= counter.get()) {
			StringBuilder appNames = new StringBuilder();
			iter = apps.keySet().iterator();
			while (iter.hasNext()) {
				String name = iter.next();
				HttpRunnable runable = runables.get(name);
				if (runable.isOK()) {
					appNames.append(name);
					appNames.append(",");
				}
			}
			String names = appNames.toString();
			// With no healthy apps nothing is written, so the node keeps its previous list.
			if (names.length() == 0) {
				return;
			}
			// Drops the trailing comma: healthy a and c give "a,".
			names = names.substring(0, names.length() - 1);
			// 将心跳诊测到的app状态写入到注册中心
			HeartBeat hb = HeartBeat.getHeartBeat();
			try {
				hb.write(names.getBytes());
			} catch (Exception e) {
				log.error("APP探测状态写入失败", e);
			}
		}
	}
}
