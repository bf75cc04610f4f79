/*
 * Parses the routing node's text into lookup maps: rule key to center name, app entities by name,
 * center to app names, and host to app names. create expects three sections separated by "|" in
 * the order rules, centers, apps, e.g. "svc=c1|c1=a1,a2|a1=h1:80,a2=h2:80". Apps are parsed before
 * centers because center parsing looks up each app and stamps its center on the entity.
 */
package com.sylaza.register.config;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterException;
import com.sylaza.register.routing.AppEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * 路由：运行时配置
 */
public class RoutingConfig {
	private static final Logger log = Logger.getLogger(RoutingConfig.class);
	private Map<String, AppEntity> apps;
	/**
	 * 规则-中心
	 */
	private Map<String, String> rules;
	/**
	 * 中心-服务器集合
	 */
	private Map<String, Set<String>> centers;

	/**
	 * 主机-进程集合
	 */
	private Map<String, Set<String>> hosts;

	/**
	 * 创建路由配置
	 * 
	 * @param data
	 * @throws RegisterException
	 */
	public void create(byte[] data) {
		// Decoded with the platform default charset.
		String configstr = new String(data);
		String[] configs = configstr.split("\\|");
		// Exactly three sections are required; split drops an empty trailing section, so
		// "svc=c1|c1=a1|" also fails.
		if (configs.length != 3) {
			throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
					configstr);
		}
		// createCenters must run after createApps, which builds the apps map it reads.
		this.createRules(configs[0]);
		this.createApps(configs[2]);
		this.createCenters(configs[1]);
	}

	public String getCenter(String rule) {
		return this.rules.get(rule);
	}

	public AppEntity getAppEntity(String appName) {
		return this.apps.get(appName);
	}

	// 规则格式:serviceName=center
	private void createRules(String config) {
		String[] rulestr = config.split(",");
		this.rules = new HashMap<String, String>(rulestr.length);
		for (String rule : rulestr) {
			int idx = rule.indexOf("=");
			if (idx == -1) {
				throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
						config);
			}

			// Split at the first "=", so "svc=c1" maps svc to c1; a repeated key keeps its last
			// value.
			this.rules.put(rule.substring(0, idx), rule.substring(idx + 1));
		}
	}

	// 服务中心格式:center=appName1,appName2,...;center=appName1,appName2,...
	private void createCenters(String config) {
		String[] centerstr = config.split(";");
		this.centers = new HashMap<String, Set<String>>();
		this.hosts = new HashMap<String, Set<String>>();

		for (String center : centerstr) {
			int idx = center.indexOf("=");
			if (idx == -1) {
				throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
						config);
			}

			// e.g. "c1=a1,a2" yields center c1 with candidate apps a1 and a2.
			String[] appstr = center.substring(idx + 1).split(",");
			Set<String> apps = new HashSet<String>(appstr.length);

			for (String app : appstr) {
				AppEntity entity = this.getApps().get(app);
				// Names not defined in the apps section are logged and left out of the center's
				// set.
				if (null == entity) {
					if (log.isInfoEnabled()) {
						log.info("创建服务中心" + center.substring(0, idx)
								+ "发现未定义的APP进程" + app);
					}
				} else {
					// An app listed under several centers ends up stamped with the last center
					// while appearing in each center's set.
					entity.setCenter(center.substring(0, idx));
					apps.add(app);
					// 主机-进程名称
					Set<String> host = this.hosts.get(entity.getHost());
					if (null == host) {
						host = new HashSet<String>();
					}
					host.add(app);
					this.hosts.put(entity.getHost(), host);
				}
			}

			this.centers.put(center.substring(0, idx), apps);
		}
	}

	// 服务进程：appName=ip:port
	private void createApps(String config) {
		String[] appstr = config.split(",");
		this.apps = new HashMap<String, AppEntity>(appstr.length);

		for (String app : appstr) {
			int idx = app.indexOf("=");
			if (idx == -1) {
				throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
						config);
			}

			String name = app.substring(0, idx);
			// 服务地址
			String host = app.substring(idx + 1);
			idx = host.indexOf(":");
			if (idx == -1) {
				throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,
						config);
			}

			String ip = host.substring(0, idx);
			// A non-numeric port makes parseInt throw NumberFormatException.
			int port = Integer.parseInt(host.substring(idx + 1));

			AppEntity entity = this.apps.get(name);
			if (entity != null) {
				// 不允许重用名称
				throw RegisterException.create(RegisterCode.ErrorCode.MutiAppDefined, config);
			}

			entity = new AppEntity(name);
			entity.setIp(ip);
			entity.setPort(port);
			// 初始为false状态
			entity.setOK(false);

			// Entities start unavailable; AppRouter marks them up when they appear in the apps
			// node.
			this.apps.put(name, entity);
		}
	}

	public Map<String, AppEntity> getApps() {
		return apps;
	}

	public Map<String, Set<String>> getCenters() {
		return centers;
	}

	public Map<String, String> getRules() {
		return rules;
	}

	public Map<String, Set<String>> getHosts() {
		return this.hosts;
	}

	public void setApps(Map<String, AppEntity> apps) {
		this.apps = apps;
	}

	public void setCenters(Map<String, Set<String>> centers) {
		this.centers = centers;
	}

	public void setRules(Map<String, String> rules) {
		this.rules = rules;
	}
}
