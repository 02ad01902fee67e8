/*
 * Each test builds a fresh repository with the svn command-line tools. serve imports projects a, b
 * and c plus a loose README, then starts svnserve on a free loopback port, which the tasks reach
 * through url. The tests read or change the repository directly through fileUrl or url, and stop
 * ends the server after each test. ProjectVersionTask rewrites manifests inside the repository,
 * while BundleVersionTask writes qualified bundle versions derived from the repository history.
 */
package com.ixroza.ant.svn;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import com.ixroza.ant.osgi.BundleVersionTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the Subversion tasks against a repository that svnserve serves on 127.0.0.1.
 */
public class SVNTasksTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private Process svnserve;
  private String url;
  private String fileUrl;

  /**
   * Merging stderr into stdout lets the whole output be read before waitFor without a second pipe
   * filling up. The call fails with the command and its output unless the exit code is 0.
   */
  static String run(File dir, String... command) throws Exception {
    Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(Arrays.toString(command) + ": " + output, 0, process.waitFor());
    return output;
  }

  /** A repository holding projects a (exporting two packages, one with a directive) and b with manifests, and c without one. */
  @Before
  public void serve() throws Exception {
    File src = temp.newFolder("src");
    write(new File(src, "a/META-INF/MANIFEST.MF"),
        "Manifest-Version: 1.0\nBundle-SymbolicName: a\nBundle-Version: 1.0.0\nExport-Package: com.ixroza.a,com.ixroza.a.api;uses:=com.ixroza.a;version=1.0\n");
    write(new File(src, "b/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-SymbolicName: b\nBundle-Version: 1.0.0\n");
    write(new File(src, "c/readme.txt"), "no manifest");
    write(new File(src, "README.txt"), "a file beside the projects");
    File repo = new File(temp.getRoot(), "repo");
    run(temp.getRoot(), "svnadmin", "create", repo.getPath());
    write(new File(repo, "conf/svnserve.conf"), "[general]\nanon-access = write\n");
    fileUrl = repo.toURI().toString().replace("file:/", "file:///");
    run(temp.getRoot(), "svn", "import", "-q", "-m", "import", src.getPath(), fileUrl);

    int port;
    // Port 0 makes the system pick a free port, which is released here so svnserve can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    // --foreground keeps svnserve as this child process, so stop can end it with destroy.
    svnserve = new ProcessBuilder("svnserve", "-d", "--foreground", "-r", repo.getPath(), "--listen-host", "127.0.0.1",
        "--listen-port", String.valueOf(port)).inheritIO().start();
    url = "svn://127.0.0.1:" + port + "/";
    // Tries a connection up to 100 times, 100 ms apart, which is about ten seconds before failing.
    for (int i = 0; i < 100; i++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException e) {
        Thread.sleep(100);
      }
    }
    fail("svnserve did not start");
  }

  @After
  public void stop() throws Exception {
    svnserve.destroy();
    svnserve.waitFor();
  }

  /**
   * Sets version 2.1.0 across the repository root. The File argument is the task's temp folder,
   * and null is passed to test the error for its absence.
   */
  private ProjectVersionTask projectVersion(File temp) {
    ProjectVersionTask task = new ProjectVersionTask();
    task.setProject(project(this.temp.getRoot()));
    task.setSvnurl(url);
    task.setRoot("");
    task.setVersion("2.1.0");
    task.setTemp(temp);
    return task;
  }

  /**
   * Reads the committed manifest straight from the repository through fileUrl, independent of the
   * task.
   */
  private Attributes manifest(String project) throws Exception {
    String text = run(temp.getRoot(), "svn", "cat", fileUrl + "/" + project + "/META-INF/MANIFEST.MF");
    return new Manifest(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))).getMainAttributes();
  }

  @Test
  public void setsTheVersionOfEveryProjectManifest() throws Exception {
    projectVersion(temp.newFolder("work")).execute();

    Attributes a = manifest("a");
    assertEquals("2.1.0", a.getValue("Bundle-Version"));
    // Every exported package gets version="2.1.0", replacing 1.0 on the second package, and the
    // uses directive gets its value quoted.
    assertEquals("com.ixroza.a;version=\"2.1.0\",com.ixroza.a.api;uses:=\"com.ixroza.a\";version=\"2.1.0\"", a.getValue("Export-Package"));
    assertEquals("2.1.0", manifest("b").getValue("Bundle-Version"));
    // Project c has no manifest, so it must be left holding only its readme.
    assertEquals("readme.txt\n", run(temp.getRoot(), "svn", "ls", "-R", fileUrl + "/c"));

    try {
      projectVersion(null).execute();
      fail();
    } catch (BuildException e) {
      assertEquals("A temporary directory is requyired by this task.  Please use the \"temp\" attribute", e.getMessage());
    }
  }

  private BundleVersionTask bundleVersion(File jars) {
    Project project = project(temp.getRoot());
    BundleVersionTask task = new BundleVersionTask();
    task.setProject(project);
    task.setSvnurl(url);
    task.addConfiguredBundles(fileset(project, jars, "*.jar"));
    return task;
  }

  /** Versions bundles a and b, and c, which has no Bundle-Version. */
  private File[] versionBundles(String tag) throws Exception {
    File jars = temp.newFolder("jars");
    for (String name : new String[] { "a", "b" }) {
      jar(new File(jars, name + ".jar"), Map.of("Bundle-SymbolicName", name + ";singleton:=true", "Bundle-Version", "1.0.0"), Map.of("x.txt", name));
    }
    jar(new File(jars, "c.jar"), Map.of("Bundle-SymbolicName", "c"), Map.of("x.txt", "c"));
    File dest = temp.newFolder("dest");
    BundleVersionTask task = bundleVersion(jars);
    task.setDest(dest);
    task.setTag(tag);
    task.setUpdateNew(false);
    task.execute();
    // Sorted so that callers can pick a, b or c by index.
    File[] result = dest.listFiles();
    Arrays.sort(result);
    return result;
  }

  private static void assertVersioned(File jar, String name) throws Exception {
    // The name must be name_1.0.0.<twelve digits>.jar, and the manifest's Bundle-Version must
    // match that name. x.txt shows the content was carried over.
    assertTrue(jar.getName(), jar.getName().matches(name + "_1\\.0\\.0\\.\\d{12}\\.jar"));
    try (JarFile file = new JarFile(jar)) {
      assertEquals(jar.getName(), name + "_" + file.getManifest().getMainAttributes().getValue("Bundle-Version") + ".jar");
      assertNotNull(file.getEntry("x.txt"));
    }
  }

  @Test
  public void versionsEveryBundleFromItsProjectsLastChange() throws Exception {
    File[] written = versionBundles(null);
    // c has no Bundle-Version and is not written.
    assertEquals(2, written.length);
    assertVersioned(written[0], "a");
    assertVersioned(written[1], "b");
  }

  @Test
  public void rewritesABundleInPlaceWithAFixedQualifier() throws Exception {
    File jars = temp.newFolder("jars");
    // A seeded random 400000-bit number in base 36 gives roughly 77,000 characters, the same on
    // every run, so the rewritten entry is checked against a large known text.
    String text = new BigInteger(400000, new Random(1)).toString(36);
    jar(new File(jars, "a_1.0.0.fixed.jar"), Map.of("Bundle-SymbolicName", "a", "Bundle-Version", "1.0.0"), Map.of("x.txt", text));
    BundleVersionTask task = bundleVersion(jars);
    // With no dest set, the jar in the fileset is rewritten where it lies.
    task.setQualifier("fixed");
    task.execute();
    try (JarFile file = new JarFile(new File(jars, "a_1.0.0.fixed.jar"))) {
      assertEquals(text, new String(file.getInputStream(file.getEntry("x.txt")).readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  @Test
  public void versionsOnlyWhatChangedSinceTheTag() throws Exception {
    // a branch of a, older than the tag, lies deeper than a itself
    run(temp.getRoot(), "svn", "copy", "-q", "-m", "branch", "--parents", url + "a", url + "branches/a");
    run(temp.getRoot(), "svn", "mkdir", "-q", "-m", "tag", "--parents", url + "tags/1.0");
    run(temp.getRoot(), "svn", "copy", "-q", "-m", "tag", url + "a", url + "tags/1.0/a");
    run(temp.getRoot(), "svn", "copy", "-q", "-m", "tag", url + "b", url + "tags/1.0/b");
    // Only a changes after the tag. So a must be versioned, b, unchanged since the tag, must not
    // be written, and c is expected under its own name.
    run(temp.getRoot(), "svn", "mkdir", "-q", "-m", "change", url + "a/src");

    File[] written = versionBundles("tags/1.0");
    assertEquals(2, written.length);
    assertVersioned(written[0], "a");
    assertEquals("c.jar", written[1].getName());
  }
}
