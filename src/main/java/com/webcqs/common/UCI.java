package com.webcqs.common;

import java.sql.Connection;

/**
 * Work done on a connection that DBI opens and closes.
 */
public interface UCI {
	Object useConnection(Connection cnn);
}
