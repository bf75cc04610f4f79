/*
 * Stand-in for the com.ailk.database data-access library, which no registry serves: it reads the
 * data sources from database.properties on the class path (NAME.url, NAME.user, NAME.password).
 */
package com.ailk.database.config;

import java.io.InputStream;
import java.util.Properties;

public class DatabaseCfg {

	private static Properties connector;

	public static synchronized Properties getConnector() {
		if (null == connector) {
			Properties prop = new Properties();
			try (InputStream is = DatabaseCfg.class.getClassLoader().getResourceAsStream("database.properties")) {
				if (null != is) {
					prop.load(is);
				}
			} catch (Exception e) {
				throw new IllegalStateException("加载配置文件database.properties异常", e);
			}
			connector = prop;
		}
		return connector;
	}
}
