/*
 * Checks that RepositoryDiffTask copies only those jars that an OSGi repository index lacks or
 * holds in an older version. The index lists a at 1.0.0 and z at 2.0.0. Four jars are offered: a
 * at 1.1.0 and 1.0.0, z at 1.0.0 with a singleton directive, and b, which the index lacks.
 */
package com.ixroza.ant.osgi;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryDiffTaskTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private String[] run(boolean addedOnly) throws Exception {
    File repository = write(new File(temp.getRoot(), "repository.xml"),
        "<repository name='test' lastmodified='20260101000000.000'>"
        + "<resource id='a/1.0.0' symbolicname='a' presentationname='a' uri='a.jar' version='1.0.0'/>"
        + "<resource id='z/2.0.0' symbolicname='z' presentationname='z' uri='z.jar' version='2.0.0'/>"
        + "</repository>");
    File jars = new File(temp.getRoot(), "jars");
    jar(new File(jars, "a-1.1.0.jar"), Map.of("Bundle-SymbolicName", "a", "Bundle-Version", "1.1.0"), Map.of());
    jar(new File(jars, "a-1.0.0.jar"), Map.of("Bundle-SymbolicName", "a", "Bundle-Version", "1.0.0"), Map.of());
    jar(new File(jars, "z-1.0.0.jar"), Map.of("Bundle-SymbolicName", "z;singleton:=true", "Bundle-Version", "1.0.0"), Map.of());
    jar(new File(jars, "b-1.0.0.jar"), Map.of("Bundle-SymbolicName", "b", "Bundle-Version", "1.0.0"), Map.of());
    File dest = temp.newFolder();

    Project project = project(temp.getRoot());
    RepositoryDiffTask task = new RepositoryDiffTask();
    task.setProject(project);
    task.setRepositories(repository.toURI().toString());
    task.setDestdir(dest.getPath());
    task.setAddedOnly(addedOnly);
    task.addConfiguredFiles(fileset(project, jars, "*.jar"));
    task.execute();
    // The task is expected to leave no file open under the temporary root once it finishes.
    assertEquals(List.of(), openFiles(temp.getRoot()));

    // The order of dest.list() is unspecified, so the names are sorted before comparing.
    String[] result = dest.list();
    Arrays.sort(result);
    return result;
  }

  @Test
  public void copiesNewAndNewerBundles() throws Exception {
    // a-1.1.0 is newer than the indexed a, while a-1.0.0 equals it and z-1.0.0 is older, so
    // neither of those two is copied.
    assertArrayEquals(new String[] { "a-1.1.0.jar", "b-1.0.0.jar" }, run(false));
  }

  @Test
  public void copiesOnlyNewBundlesWhenAddedOnly() throws Exception {
    // With addedOnly set, the newer a is skipped as well, which leaves only b.
    assertArrayEquals(new String[] { "b-1.0.0.jar" }, run(true));
  }
}
