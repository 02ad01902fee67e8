/*
 * Tests JARExtractionTask: entries that match its files patterns are pulled from every jar of a
 * file set into one flat destination, and the task refuses to run without a destination.
 */
package com.ixroza.ant.jar;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JARExtractionTaskTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void extractsNamedAndPrefixedEntriesOfEveryJar() throws Exception {
    File jars = temp.newFolder("jars");
    jar(new File(jars, "one.jar"), null, Map.of("a.txt", "alpha", "b.txt", "beta", "conf/x.properties", "x=1"));
    jar(new File(jars, "two.jar"), null, Map.of("conf/y.properties", "y=2", "other/a.txt", "not a"));
    File dest = temp.newFolder("dest");

    Project project = project(temp.getRoot());
    JARExtractionTask task = new JARExtractionTask();
    task.setProject(project);
    task.setDestdir(dest.getPath());
    task.setFiles("a.txt,conf/*");
    task.addConfiguredFileset(fileset(project, jars, "*.jar"));
    task.execute();

    String[] names = dest.list();
    Arrays.sort(names);
    // The conf entries land at the top of dest, without their directory.
    assertArrayEquals(new String[] { "a.txt", "x.properties", "y.properties" }, names);
    assertEquals("alpha", read(new File(dest, "a.txt")));
    assertEquals("y=2", read(new File(dest, "y.properties")));
  }

  @Test
  public void failsWithoutDestdir() {
    JARExtractionTask task = new JARExtractionTask();
    task.setProject(project(temp.getRoot()));
    try {
      task.execute();
      fail();
    }
    catch (BuildException e) {
      assertEquals("A destination directory must be specified.  Exiting.", e.getMessage());
    }
  }
}
