/*
 * Keeps a ZooKeeper routing node in step with routing rules and application endpoints read from a
 * database. main takes the data source name as its argument and the server name from a system
 * property, then start connects and calls write after each configured sleep; a connect listener
 * also calls write. write checks asynchronously that the node exists, builds one string through
 * getConfigFromDB, and sets the node only when the bytes differ from the cached data field. start,
 * run and write share syncFailTimes; past the maximum, write closes the connection, shuts down
 * ProbeExecutor and throws.
 */
package com.sylaza.register;

import com.ailk.database.config.DatabaseCfg;
import com.ailk.database.dbconn.ConnectionManagerFactory;
import com.ailk.database.dbconn.IConnectionManager;
import com.sylaza.register.heartbeat.ProbeExecutor;
import com.sylaza.register.zk.ZKConnection;
import com.sylaza.register.zk.event.ConnectEventListener;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.data.Stat;

public class Register implements Runnable {

	private static final Logger log = Logger.getLogger(Register.class);
	
	private String name;
	private String dataSourceName;
	
	/**
	 * Counts consecutive failed syncs, and success resets it to 0. It starts at 1, so with the
	 * default maximum of 1 a single failure before any success raises it to 2, and the next write
	 * shuts everything down.
	 */
	private int syncFailTimes = 1;
	//同步最大失败次数
	private int maxSyncFailTimes = RegisterConfig.syncFailTimes;	
	
	private ZKConnection connect;	
	
	/**
	 * Bytes last confirmed on the routing node; while null, the comparison is skipped and the node
	 * is written.
	 */
	private byte[] data;
	
	static {
		ConnectionManagerFactory.getInstance();
		DatabaseCfg.getConnector();
	}
	
	private Register(String name) {
		this.name = name;
		connect = new ZKConnection();
		// Writes as soon as the connection reports connected instead of waiting a sync interval;
		// failures here are only logged and leave syncFailTimes unchanged.
		connect.registerConnectEventListener(new ConnectEventListener() {

			@Override
			public void onWatched() {
			}

			@Override
			public void onConnected() {
				try {
					write();
				} catch (Exception e) {
					log.error("", e);
				}
			}
			
		});
	}
	
	public String getName() {
		return name;
	}
	
	public static void main(String[] args) throws Exception {
		if (null == args || args.length != 1) {
			System.out.println("入口参数格式不正确，请参考：");
			System.out.println("com.sylaza.register.Register cen1");
			System.out.println("注：cen1 为指定的数据源名称");
			return;
		}
		String dataSourceName = args[0];
		// A missing or empty -Dwade.server.name aborts startup with a NameIsNull exception before
		// any connection is made.
		String name = System.getProperty("wade.server.name");
		if (null == name || name.length() == 0) {
			throw RegisterException.create(RegisterCode.ErrorCode.NameIsNull, "-Dwade.server.name");
		}
		//创建注册管理对象
		Register register = new Register(name);
		register.setDataSourceName(dataSourceName);
		//循环同步注册信息
		register.start();
	}
	
	/**
	 * 启动注册管理服务
	 * @throws Exception
	 */
	private void start() throws Exception {
		//连接ZK
		connect.connect();
		//定时同步注册信息
		while (true) {
			// The sleep comes before each write, so the first periodic sync happens one interval
			// after connect.
			try {
				//按配置的同步间隔执行一次同步
				Thread.sleep(RegisterConfig.registerSyncIntvl);
				//写入注册中心
				write();
				//同步成功，清除失败次数
				syncFailTimes = 0;
			} catch (RegisterException e) {
				// The over-limit branch of write throws RegisterException after closing the
				// connection; rethrowing ends the loop and main.
				syncFailTimes ++;
				log.error("连续同步失败" + syncFailTimes + "次，最大尝试次数" + maxSyncFailTimes, e);
				//超过最大失败次数，连接已关闭，结束同步
				throw e;
			} catch (Exception e) {
				syncFailTimes ++;
				log.error("连续同步失败" + syncFailTimes + "次，最大尝试次数" + maxSyncFailTimes, e);
			}
		}
	}
	
	private void write() throws Exception {
		//连续同步失败次数超过上限，关闭注册中心服务
		if (syncFailTimes > maxSyncFailTimes) {
			// ProbeExecutor is shut down in finally, so it stops even when close is interrupted.
			try {
				connect.close();
			} catch (InterruptedException e) {
				log.error("连续同步失败" + syncFailTimes + "次，注册中心异常", e);
			} finally {
				ProbeExecutor.shutdown();
				log.error("连续同步失败" + syncFailTimes + "次，注册中心异常，已强制终断");
			}
			throw RegisterException.create(RegisterCode.ErrorCode.MaxAsyncFailTimes, String.valueOf(syncFailTimes));
		}
		// The routing node must already exist; nothing here creates it, and a null stat makes the
		// callback throw PathNotExists.
		final String path = RegisterConfig.RCRouting;
		//查询路由节点是否存在，存在则从数据库读取配置并写入该节点
		connect.getZooKeeper().exists(path, false, new AsyncCallback.StatCallback() {

			@Override
			public void processResult(int rc, String path, Object ctx, Stat stat) {
				if (null == stat) {
					throw RegisterException.create(RegisterCode.ErrorCode.PathNotExists, path);
				}
				//获取规则配置数据
				String config = null;
				try {
					config = getConfigFromDB();
				} catch (Exception e) {
					throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError, e.getMessage());
				}
				//config不可能为null，除非SQLException被吞噬
				if (null == config) {
					throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError, "从数据库读取配置数据为空");
				}
				// Uses the platform default charset, and the cached bytes came from the same call,
				// so equal config strings compare equal.
				final byte[] data = config.getBytes();
				//数据未变化则不更新
				if (null != getData()) {
					if (Arrays.equals(getData(), data)) {
						return;
					}
				}
				//更新节点数据
				connect.getZooKeeper().setData(path, data, -1, new AsyncCallback.StatCallback() {

					@Override
					public void processResult(int rc, String path, Object ctx, Stat stat) {
						int version = -1;
						String result = "OK";
						try {
							// The data is cached only after stat is read, so a null stat skips
							// caching and the next sync rewrites the node.
							version = stat.getVersion();
							setData(data);
						} catch (Exception e) {
							result = "ERROR, " + e.getMessage();
							log.error(result, e);
						} finally {
							if (log.isDebugEnabled()) {
								log.debug("set " + path + " data " + new String(data) + " at version " + version + " " + result);
							}
						}
					}
					
				}, ctx);
			}
			
		}, this);
	}
	
	/**
	 * Performs one sync without sleeping, for callers that schedule it themselves; any failure
	 * from write is counted, not rethrown.
	 */
	public void run() {
		//连续同步失败次数超过上限，关闭注册中心服务
		if (syncFailTimes > maxSyncFailTimes) {
			try {
				connect.close();
			} catch (InterruptedException e) {
				log.error("连续同步失败" + syncFailTimes + "次，注册中心异常", e);
			} finally {
				ProbeExecutor.shutdown();
				log.error("连续同步失败" + syncFailTimes + "次，注册中心异常，已强制终断");
			}
			throw RegisterException.create(RegisterCode.ErrorCode.MaxAsyncFailTimes, String.valueOf(syncFailTimes));
		}
		try {
			//写入注册中心
			write();
			//同步成功，清除失败次数
			syncFailTimes = 0;
		} catch (Exception e) {
			syncFailTimes ++;
			log.error("连续同步失败" + syncFailTimes + "次，最大尝试次数" + maxSyncFailTimes, e);
		}
	}
	
	/**
	 * 从数据库读取规则/APP配置，为空则抛出异常
	 * @return
	 * @throws SQLException
	 */
	private String getConfigFromDB() throws SQLException {
		// The result is the rules, then '|', then the apps string, which itself contains '|', for
		// example r1=cen1|cen1=a1,a2|a1=h1:8080,a2=h2:8081. The connection is closed in finally
		// even when a query throws.
		StringBuilder config = new StringBuilder();
		Connection conn = null;
		IConnectionManager manager = ConnectionManagerFactory.getConnectionManager();
		try {
			conn = manager.getConnection(dataSourceName);
			//读取规则配置，逗号分隔，规则1=数据源名,规则2=数据源名
			config.append(getRulesFromDB(conn));
			//获取配置APP的服务器数量，以及中心名称，以;等号分隔，
			//数据源名=应用1,应用2;数据源名=应用3,应用4|应用1=IP:XXXX,应用2=IP:XXXX,应用3=IP:XXXX,应用4=IP:XXXX
			config.append("|");
			config.append(getAppsFromDB(conn));
			return config.toString();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (null != conn) {
				conn.close();
			}
		}
	}
	
	/**
	 * 读取规则配置，逗号分隔，规则1=数据源名,规则2=数据源名
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private String getRulesFromDB(Connection conn) throws SQLException {
		StringBuilder config = new StringBuilder();
		PreparedStatement pstmt = null;
		try {
			// Rows (r1,cen1),(r2,null),(r3,cen2) yield r1=cen1,r3=cen2: the incomplete row is
			// skipped and the trailing comma is cut.
			pstmt = conn.prepareStatement("select RULE_NAME, CENTER from WD_SERVICE_ROUTE_RULE where STATE = ?");
			pstmt.setString(1, "U");
			ResultSet rs = pstmt.executeQuery();
			rs.setFetchSize(1000);
			while (rs.next()) {
				String ruleName = rs.getString(1);
				String center = rs.getString(2);
				//配置错误或状态设置不正确
				if (null == ruleName || ruleName.length() == 0 
						|| null == center || center.length() == 0) {
					continue;
				}
				config.append(ruleName);
				config.append("=");
				config.append(center);
				config.append(",");
			}
			String str = config.toString();
			//读取为空抛出异常
			if (str.length() == 0) {
				throw new SQLException("读取规则配置为空");
			}
			//清除逗号分隔符
			return str.substring(0, str.length() - 1);
		} catch (SQLException e) {
			throw e;
		} finally {
			if (null != pstmt) {
				pstmt.close();
			}
		}
	}
	
	/**
	 * 读取APP配置，FORMAT：数据源名=应用1,应用2;数据源名=应用3,应用4|应用1=IP:XXXX,应用2=IP:XXXX,应用3=IP:XXXX,应用4=IP:XXXX
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	private String getAppsFromDB(Connection conn) throws SQLException {
		StringBuilder config = new StringBuilder();
		StringBuilder center = new StringBuilder();
		StringBuilder apps = new StringBuilder();
		PreparedStatement pstmt = null;
		try {
			// Ordering by CENTER keeps each center's apps adjacent, which the grouping below
			// relies on to emit each center once.
			pstmt = conn.prepareStatement("select APP_NAME, LISTEN_IP, LISTEN_PORT, CENTER from WD_APP_ENTITY where STATE = ? order by CENTER");
			pstmt.setString(1, "U");
			ResultSet rs = pstmt.executeQuery();
			rs.setFetchSize(1000);
			String preCenterName = null;
			while (rs.next()) {
				String appName = rs.getString(1);
				String ip = rs.getString(2);
				String port = rs.getString(3);
				String centerName = rs.getString(4);
				//中心名称不相同则开始新的中心
				if (null == preCenterName || !centerName.equals(preCenterName)) {
					if (null != preCenterName) {
						center.append(";");
					}
					center.append(centerName);
					center.append("=");
					
				} else {
					center.append(",");			
				}
				center.append(appName);
				apps.append(appName);
				apps.append("=");
				apps.append(ip);
				apps.append(":");
				apps.append(port);
				apps.append(",");
				preCenterName = centerName;
			}
			String centerStr = center.toString();
			String appsStr = apps.toString();
			//读取为空抛出异常
			if (centerStr.length() == 0 || appsStr.length() == 0) {
				throw new SQLException("读取APP实体配置为空");
			}
			config.append(centerStr);
			config.append("|");
			//清除逗号分隔符
			config.append(appsStr.substring(0, appsStr.length() - 1));
			return config.toString();
		} catch (SQLException e) {
			throw e;
		} finally {
			if (null != pstmt) {
				pstmt.close();
			}
		}
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
}
