/*
 * Checks against an in-memory HSQLDB database that deleting a class name removes its rows from
 * every jar it was stored for, while rows for other names stay.
 */
package fr.elraro.classfinder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

public class SQLToolsTest {

  @Test
  public void deleteClassRemovesTheNameFromEveryJar() throws Exception {
    Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:tools", "SA", "");
    try {
      SQLTools.createClassTable(c);
      // The second create call must not throw, so creating the class table has to tolerate a table
      // that already exists.
      SQLTools.createClassTable(c);
      SQLTools.insertClass(c, "Foo", "a/Foo.class", "one.jar");
      SQLTools.insertClass(c, "Foo", "b/Foo.class", "two.jar");
      SQLTools.insertClass(c, "Bar", "a/Bar.class", "one.jar");
      SQLTools.deleteClass(c, "Foo");
      // The "%" pattern is expected to match every remaining row, so only the Bar row should come
      // back.
      ResultSet rs = SQLTools.selectClass(c, "%");
      assertTrue(rs.next());
      assertEquals("Bar", rs.getString("CLASSNAME"));
      assertFalse(rs.next());
      rs.close();
    }
    finally {
      c.close();
    }
  }
}
