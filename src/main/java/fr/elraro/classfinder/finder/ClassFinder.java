/*
 * Command-line tool that records the class files found in jar files under a folder in a database
 * table, or lists the table rows for a class name. main gets the shared connection, makes sure the
 * table exists, then runs either the recursive indexing walk or the search, and always shuts the
 * database down in a finally block. While indexing, a class name is inserted only when no stored
 * row has exactly that name, so for duplicate names the first jar indexed is the one kept.
 */
package fr.elraro.classfinder.finder;

import fr.elraro.classfinder.db.ConnectionManager;
import fr.elraro.classfinder.db.SQLTools;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ClassFinder {

  public static void find(File sourceRep, Connection con) throws IOException,
      SQLException {
    // A missing path only prints a message and does not throw, so main still shuts the database
    // down normally.
    if (sourceRep.exists()) {
      listFolder(sourceRep, con);
    }
    else {
      System.out.println("Can't find this folder " + sourceRep.getAbsolutePath());
    }
  }

  private static void listFolder(File inFile, Connection con) throws IOException,
      SQLException {
    if (inFile.isDirectory()) {
      File[] list = inFile.listFiles();
      // listFiles returns null when the directory cannot be read, and such directories are
      // skipped.
      if (list != null) {
        for (File file : list) {
          listFolder(file, con);
        }
      }
    }
    else {
      // The extension check ignores case, and every non-jar file is ignored.
      if (inFile.getName().toLowerCase().endsWith(".jar")) {
        try (JarFile jf = new JarFile(inFile)) {
          Enumeration<JarEntry> entries = jf.entries();
          while (entries.hasMoreElements()) {
            JarEntry je = entries.nextElement();
            String fullName = je.getName();
            if (fullName.toLowerCase().endsWith(".class")) {
              // Jar entry names always use '/', so the last segment is the bare file name; for
              // example "org/foo/Bar.class" gives "Bar.class" and then "Bar".
              String[] tStr = fullName.split("/");
              String className = tStr[tStr.length - 1];
              className = className.replaceAll("\\.class", "");
              ResultSet rs = SQLTools.selectClass(con, className);
              try {
                boolean found = false;
                // Each returned row is compared with exact String equality, and the loop stops at
                // the first match.
                while (!found && rs.next()) {
                  found = className.equals(rs.getString("CLASSNAME"));
                }
                if (!found) {
                  SQLTools.insertClass(con, className, fullName, inFile.getName());
                }
              }
              finally {
                // Closing in finally releases the result set even when the insert throws.
                rs.close();
              }
            }
          }
        }
        catch (IOException e) {
          // Any I/O failure while opening or reading the jar is reported and that jar is skipped,
          // so the walk continues with the other files.
          System.out.println("this file is an invalid jar file " +
                             inFile.getAbsolutePath());
          e.printStackTrace();
        }
      }
    }
  }

  public static void main(String[] args) throws IOException, ClassNotFoundException,
      InstantiationException, IllegalAccessException, SQLException {
    // Exactly two arguments are required: a mode flag and its value.
    if (args.length == 2) {
      ConnectionManager conMan = ConnectionManager.getConnectionManager();
      Connection con = null;
      try {
        con = conMan.getConnection();
        // This runs before either mode, so the table is in place for both indexing and searching.
        SQLTools.createClassTable(con);
        if ("-index".equals(args[0])) {
          String path = args[1];
          System.out.println("indexing " + path);
          ClassFinder.find(new File(path), con);
          System.out.println("indexing " + path + " terminé");
        }
        else if ("-search".equals(args[0])) {
          System.out.println("Searching " + args[1]);
          search(args[1], con);
        }
        else {
          System.out.println("unknown argument " + args[0]);
          shortDoc();
        }

      }
      finally {
        if (con != null) {
          conMan.shutdown(con);
        }
        // The connection is closed explicitly only if it is still open after SHUTDOWN.
        if (con != null && !con.isClosed()) {
          con.close();
        }
      }
    }
    else {
      System.out.println("Bad arguments number");
      shortDoc();
    }
  }

  private static void search(String className, Connection con) throws
      SQLException {
    // Every row returned is printed, with no exact-name filter like the one used while indexing.
    ResultSet rs = SQLTools.selectClass(con, className);
    try {
      while (rs.next()) {
        String cn = rs.getString("CLASSNAME");
        String packStr = rs.getString("PACKAGE");
        String jar = rs.getString("JAR");
        System.out.println(cn + " " + packStr + " " + jar);
      }
    }
    finally {
      rs.close();
    }
  }

  private static void shortDoc() {
    System.out.println("-index sourcerep");
    System.out.println("-search classname.class (case sensitive)");
  }

  /**
   * The private constructor prevents instances, since only the static methods are used.
   */
  private ClassFinder() {
  }

}
