/*
 * Stand-in for SQL Server: a JDBC driver for jdbc:tsql:mariadb://… that hands on to MariaDB
 * Connector/J and rewrites the one T-SQL form the services send, [db]..table, into `db`.table.
 */
package tsql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Logger;

public class TsqlDriver implements Driver {
	private static final String PREFIX = "jdbc:tsql:";
	private final Driver maria = new org.mariadb.jdbc.Driver();

	static {
		try{
			DriverManager.registerDriver(new TsqlDriver());
		}catch(SQLException e){
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if(!acceptsURL(url))	return null;
		Connection cnn = maria.connect("jdbc:"+url.substring(PREFIX.length()), info);
		return (Connection)Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class}, (p, m, a) -> {
			// Only SQL given to prepare methods is rewritten; SQL Server reads [db]..table in any
			// statement, but SQL run through createStatement keeps the bracket form here.
			if(m.getName().startsWith("prepare") && a[0] instanceof String)
				a[0] = ((String)a[0]).replaceAll("\\[(\\w+)\\]\\.\\.", "`$1`.");
			try{
				return m.invoke(cnn, a);
			}catch(InvocationTargetException e){
				throw e.getCause();
			}
		});
	}

	public boolean acceptsURL(String url) {
		return url!=null && url.startsWith(PREFIX+"mariadb:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getGlobal();
	}
}
