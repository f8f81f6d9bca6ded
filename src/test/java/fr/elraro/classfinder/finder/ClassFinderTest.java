/*
 * Exercises the class finder end to end: jar writes small jar files into a temporary folder, run
 * launches the program's main with the given arguments and returns its combined output, and each
 * test compares that text with the expected listing. One test calls find directly on an in-memory
 * database to check that jar handles are released afterwards.
 */
package fr.elraro.classfinder.finder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import fr.elraro.classfinder.db.SQLTools;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs main in a child JVM whose working folder is a temporary folder, since the database lives in
 * ./data and the connection is shut down at the end of each run.
 */
public class ClassFinderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Uses the current JVM binary and class path so the child sees the same classes. Every run,
   * bad-argument runs included, must exit with status 0, and on failure the output becomes the
   * assertion message.
   */
  private String run(String... args) throws IOException, InterruptedException {
    List<String> cmd = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
        ClassFinder.class.getName()));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).directory(tmp.getRoot()).redirectErrorStream(true).start();
    // Output is read to the end before waitFor, so a child that writes a lot cannot stall on a
    // full pipe.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    return out;
  }

  private static void jar(File f, String... entries) throws IOException {
    f.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
      for (String e : entries) {
        out.putNextEntry(new JarEntry(e));
        // Each entry holds a single zero byte.
        out.write(0);
      }
    }
  }

  @Test
  public void indexesJarsThenSearchesThem() throws Exception {
    File jars = tmp.newFolder("jars");
    // Covers a jar two folders deep, a non-class entry, an upper-case .JAR extension, a file that
    // is not a zip, and a plain text file that must be skipped without a message.
    jar(new File(jars, "sub/deep/one.jar"), "a/b/Foo.class", "a/Dup.class", "a/b/readme.txt");
    jar(new File(jars, "TWO.JAR"), "c/Dup.class", "c/Baz.class");
    Files.write(new File(jars, "bad.jar").toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(jars, "notes.txt").toPath(), "text".getBytes(StandardCharsets.UTF_8));

    String out = run("-index", "jars");
    assertTrue(out, out.contains("this file is an invalid jar file"));
    assertFalse(out, out.contains("notes.txt"));
    assertTrue(out, out.contains("indexing jars terminé"));
    out = run("-index", "jars");
    assertTrue(out, out.contains("indexing jars terminé"));

    assertEquals("Searching Foo\nFoo a/b/Foo.class one.jar\n", run("-search", "Foo"));
    String all = run("-search", "%");
    // Header plus three rows (Foo, Baz and a single Dup): readme.txt is not listed, and Dup shows
    // once although it is in both jars and the folder was indexed twice.
    assertEquals(all, 4, all.split("\n").length);
    assertTrue(all, all.contains("\nBaz c/Baz.class TWO.JAR\n"));
    assertTrue(all, all.contains("\nDup "));
    assertTrue(all, all.contains("\nFoo a/b/Foo.class one.jar\n"));
    // Search is case sensitive, so foo matches nothing and only the header is printed.
    assertEquals("Searching foo\n", run("-search", "foo"));
  }

  @Test
  public void closesEachJarItIndexes() throws Exception {
    File jar = new File(tmp.getRoot(), "one.jar");
    jar(jar, "a/Foo.class");
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:finder", "SA", "")) {
      SQLTools.createClassTable(c);
      ClassFinder.find(tmp.getRoot(), c);
    }
    // On Linux, /proc/self/fd lists this process's open descriptors as links; none of them may
    // resolve to the jar once find returns.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      assertFalse(jar.getCanonicalPath().equals(fd.getCanonicalPath()));
    }
  }

  @Test
  public void reportsMissingFolder() throws Exception {
    assertTrue(run("-index", "nowhere").contains("Can't find this folder"));
  }

  @Test
  public void printsUsageOnWrongArguments() throws Exception {
    String usage = "-index sourcerep\n-search classname.class (case sensitive)\n";
    // The usage text follows each error message.
    assertEquals("Bad arguments number\n" + usage, run("-index"));
    assertEquals("unknown argument -x\n" + usage, run("-x", "y"));
  }
}
