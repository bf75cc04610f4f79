/*
 * Stand-in for the com.ailk.database data-access library, which no registry serves: it opens a
 * plain JDBC connection to the data source that database.properties names (see DatabaseCfg).
 */
package com.ailk.database.dbconn;

import com.ailk.database.config.DatabaseCfg;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class ConnectionManagerFactory {

	private static final ConnectionManagerFactory factory = new ConnectionManagerFactory();

	private static final IConnectionManager manager = new IConnectionManager() {
		public Connection getConnection(String dataSourceName) throws SQLException {
			Properties prop = DatabaseCfg.getConnector();
			String url = prop.getProperty(dataSourceName + ".url");
			if (null == url) {
				throw new SQLException("数据源未配置" + dataSourceName);
			}
			return DriverManager.getConnection(url, prop.getProperty(dataSourceName + ".user", ""),
					prop.getProperty(dataSourceName + ".password", ""));
		}
	};

	public static ConnectionManagerFactory getInstance() {
		return factory;
	}

	public static IConnectionManager getConnectionManager() {
		return manager;
	}
}
