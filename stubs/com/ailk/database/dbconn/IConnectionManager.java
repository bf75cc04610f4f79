/*
 * Stand-in for the com.ailk.database data-access library, which no registry serves.
 */
package com.ailk.database.dbconn;

import java.sql.Connection;
import java.sql.SQLException;

public interface IConnectionManager {

	public Connection getConnection(String dataSourceName) throws SQLException;
}
