/*
 * Helpers for the task tests: an initialised Ant project on a base directory, a file set over a
 * directory with an include pattern, jars written from maps of headers and entries, UTF-8 file
 * reading and writing, and a list of the files under a directory that the running process still
 * holds open.
 */
package com.ixroza.ant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.FileSet;

/**
 * Builds the Ant projects, file sets and jars that the task tests run on.
 */
public class TestSupport {

  public static Project project(File basedir) {
    Project project = new Project();
    project.init();
    project.setBaseDir(basedir);
    return project;
  }

  public static FileSet fileset(Project project, File dir, String includes) {
    FileSet result = new FileSet();
    result.setProject(project);
    result.setDir(dir);
    result.setIncludes(includes);
    return result;
  }

  /** Writes a jar; headers holds manifest headers (null for no manifest), entries names to contents. */
  public static File jar(File file, Map<String, String> headers, Map<String, String> entries) throws IOException {
    file.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    // A manifest is always written with Manifest-Version 1.0; a null headers map only leaves out
    // the other headers.
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        manifest.getMainAttributes().putValue(header.getKey(), header.getValue());
      }
    }
    // Entries are written in the map's iteration order, each as UTF-8 text; the try block closes
    // the stream, so the jar is complete before it is returned.
    try (JarOutputStream ostrm = new JarOutputStream(new FileOutputStream(file), manifest)) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        ostrm.putNextEntry(new JarEntry(entry.getKey()));
        ostrm.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
        ostrm.closeEntry();
      }
    }
    return file;
  }

  public static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /** The files under dir that this process holds open, read from /proc/self/fd. */
  public static List<String> openFiles(File dir) throws IOException {
    List<String> result = new ArrayList<String>();
    // Works only where /proc/self/fd exists, as on Linux; getCanonicalPath resolves each
    // descriptor link to the file it points at.
    for (File fd : new File("/proc/self/fd").listFiles()) {
      String target = fd.getCanonicalPath();
      if (target.startsWith(dir.getCanonicalPath())) {
        result.add(target);
      }
    }
    return result;
  }

  public static File write(File file, String content) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
