/*
 * Sets up a single shared access point to a file-based HSQLDB database under a "data" folder in
 * the working directory. getConnectionManager builds the instance on first call, which loads the
 * driver and creates the folder. getConnection then opens one connection and keeps it for later
 * calls. shutdown sends SHUTDOWN through the connection it is given.
 */
package fr.elraro.classfinder.db;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public final class ConnectionManager {

  private static ConnectionManager connectionManager = null;

  private Connection connection = null;

  private static final String USER_NAME = "classfinder";

  private static final String PASSWORD = "classfinder";

  public static ConnectionManager getConnectionManager() throws
      InstantiationException, IllegalAccessException, ClassNotFoundException {
    if (connectionManager == null) {
      connectionManager = new ConnectionManager();
    }
    return connectionManager;
  }

  private ConnectionManager() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Loading the HSQLDB driver class lets DriverManager resolve the jdbc:hsqldb URL used in
    // getConnection.
    Class.forName("org.hsqldb.jdbcDriver").newInstance();
    // The folder is relative to the working directory and must exist before the database files are
    // written inside it.
    File fData = new File("data");
    if (!fData.exists()) {
      fData.mkdir();
    }
  }

  public Connection getConnection() throws SQLException {
    // The connection is opened lazily on first request and reused afterwards.
    if (connection == null) {
      connection = DriverManager.
          getConnection("jdbc:hsqldb:file:data" + File.separator +
                        "database", USER_NAME, PASSWORD);
    }
    return connection;
  }

  public void shutdown(Connection c) throws SQLException {
    Statement st = c.createStatement();
    st.execute("SHUTDOWN");
    st.close();
  }

}
