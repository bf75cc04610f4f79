/*
 * Loads register.properties from the classpath once, when the class initializes, and exposes each
 * setting as a static constant that falls back to its default when the key is absent. Static
 * initializers run in source order, so prop and the loading block must stay above the constants;
 * otherwise every constant would read an empty Properties and take its default.
 */
package com.sylaza.register;

import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class RegisterConfig {
	
	private static final Logger log = Logger.getLogger(RegisterConfig.class);
	
	private static Properties prop = new Properties();
	
	static {
		InputStream is = null;
		try {
			is = RegisterConfig.class.getClassLoader().getResourceAsStream("register.properties");
			prop.load(is);
		} catch (Exception e) {
			// A missing resource makes getResourceAsStream return null and load throw; this is
			// only logged, so every constant takes its default.
			log.error("加载配置文件register.properties异常", e);
		} finally {
			try {
				if (null != is) {
					is.close();
				}
			} catch (Exception e) {
				log.error("加载配置文件register.properties异常", e);
			}
		}
	}

	/**
	 * The overload is chosen by the type of the default, so a long constant must pass a long
	 * literal such as 5000L to be parsed with Long.parseLong.
	 */
	private static String getProperty(String key, String def) {
		return prop.getProperty(key, def);
	}

	/**
	 * A value that is not a valid number throws NumberFormatException during class initialization
	 * instead of falling back to the default.
	 */
	private static int getProperty(String key, int def) {
		return Integer.parseInt(prop.getProperty(key, String.valueOf(def)));
	}
	
	private static long getProperty(String key, long def) {
		return Long.parseLong(prop.getProperty(key, String.valueOf(def)));
	}
	
	//根路径==/wade
	public static final String ROOT = getProperty("config.dir.root", "/wade");
	//运行时配置目录==/wade/runtime-config
	public static final String RC  = getProperty("config.dir.runtimeconfig", "/wade/runtime-config");
	//规则配置目录==/wade/runtime-config/routing
	public static final String RCRouting  = getProperty("config.dir.routing", "/wade/runtime-config/routing");
	//应用配置目录==/wade/runtime-config/apps
	public static final String RCApps  = getProperty("config.dir.apps", "/wade/runtime-config/apps");
	//APP目录==/wade/app
	public static final String APP = getProperty("config.dir.app", "/wade/app");
	//WEB应用目录==/wade/web
	public static final String WEB = getProperty("config.dir.web", "/wade/web");
	//代理目录==/wade/proxy
	public static final String PROXY = getProperty("config.dir.proxy", "/wade/proxy");
	
	// 轮询数组最大容量==1024
	public static final int roundRobinArrayMaxLength = getProperty("array.maxlength", 1024);
	
	// 健康检测连续成功次数==2
	public static final int heartbeatSuccCnt = getProperty("heartbeat.succcnt", 2);
	// 健康检测周期==5s
	public static final long heartbeatIntvl = getProperty("heartbeat.intvl", 5000L);
	// 健康检测超时==1s
	public static final int heartbeatTimeout = getProperty("heartbeat.timeout", 1000);
	// 健康检测地址==/probe.jsp
	public static final String heartbeatURL = getProperty("heartbeat.url", "/probe.jsp");
	// 健康检测线程池容量==200
	public static final int heartbeatMaxThreadSize = getProperty("heartbeat.maxthreadsize", 200);
	
	//注册服务器地址，默认为空，如127.0.0.1:2181,127.0.0.1:2182
	public static final String registerServers = getProperty("register.servers", "");
	//注册会话超时时间==3s
	public static final int registerSessionTimeout = getProperty("register.session.timeout", 3000);
	// 注册同步频率==5minute
	public static final long registerSyncIntvl = getProperty("register.sync.intvl", 300000L);

	//客户端连接最大重试次数==5
	public static final int clientMaxRetryTimes = getProperty("client.max.retrytimes", 5);
	//客户端同步频率==5s
	public static final long clientSyncIntvl = getProperty("client.sync.intvl", 5000L);
	//注册同步连续失败最大次数
	public static final int syncFailTimes = getProperty("client.sync.failtimes", 1);

	//客户端roundRobin请求最大次数==5
	public static final int clientRoundRobinMaxTimes = getProperty("client.roundrobin.maxtimes", 5);

	public static void main(String[] args) {
		
	}
}
