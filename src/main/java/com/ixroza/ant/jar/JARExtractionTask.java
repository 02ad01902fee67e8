/*
 * Copies selected entries out of one or more JAR files into a single destination directory,
 * discarding each entry's folder path. Filesets supply the JARs and the comma-separated files
 * attribute supplies matchers. execute streams each JAR entry by entry, writes the entries whose
 * full name some matcher accepts, and logs the count and the elapsed time. Matchers and included
 * files only accumulate, so repeated setFiles calls or several filesets add to earlier ones rather
 * than replacing them.
 */
package com.ixroza.ant.jar;

import com.ixroza.io.NoCloseInputStream;
import com.ixroza.io.StreamDataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.activation.DataHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class JARExtractionTask extends Task {
  /**
   * Kept as the raw string from the build file; File resolves a relative value against the JVM
   * working directory, not the project base directory.
   */
  private String destdir;
  private List<File> includes = new ArrayList<File>();
  private List<Matcher> matchers = new ArrayList<Matcher>();
  
  public void execute() throws BuildException {
    if (this.destdir == null) {
      throw new BuildException("A destination directory must be specified.  Exiting.");
    }
    
    // With no JARs or no patterns there is nothing to extract, so the task ends quietly instead of
    // failing.
    if (this.includes.isEmpty() || this.matchers.isEmpty()) {
      return;
    }
    
    long start = System.currentTimeMillis();
    try {
      int total = 0;
      for (File file : this.includes) {
        // processJar returns the number of entries written for each archive, and the sum is what
        // gets logged.
        total += processJar(file);
      }
      
      log("Extracted [" + total + "] files in [" + (System.currentTimeMillis() - start) + "] milliseconds.");
    }
    catch (IOException e) {
      throw new BuildException(e);
    }
  }
  
  /**
   * Returns how many entries were written from this archive. Directory entries are skipped. An
   * entry is kept when at least one matcher accepts its full path; matchers are tried in the order
   * they were added, and the first match ends the search.
   */
  protected int processJar(File file) throws FileNotFoundException, IOException {
    int result = 0;
    
    JarInputStream istrm = new JarInputStream(new FileInputStream(file));
    try {
      for (JarEntry entry = istrm.getNextJarEntry(); entry != null; entry = istrm.getNextJarEntry()) {
        if (entry.isDirectory()) {
          continue;
        }

        boolean found = false;
        for (Matcher matcher : this.matchers) {
          if (matcher.matches(entry.getName())) {
            found = true;
            break;
          }
        }
        if (! found) {
          continue;
        }
        
        String filename = FilenameUtils.getName(entry.getName());
        
        log("Writing [" + filename + "]");

        File dest = new File(this.destdir, filename);
        // An existing file with the same name is truncated and overwritten.
        FileOutputStream ostrm = new FileOutputStream(dest);
        try {
          // Reading the shared JarInputStream yields only the current entry's bytes and reports
          // end of stream at the entry's end, so the handler copies exactly this entry before the
          // loop advances.
          DataHandler handler = new DataHandler(new StreamDataSource(new NoCloseInputStream(istrm)));
          handler.writeTo(ostrm);
          
          log("Wrote [" + entry.getName() + "] from [" + file + "] to [" + dest + "]");
          result += 1;
        }
        finally {
          ostrm.close();
        }
      }
    }
    finally {
      istrm.close();
    }
    
    return result;
  }
  
  public void setDestdir(String destdir) {
    this.destdir = destdir;
  }
  
  public void setFiles(String files) {
    String[] split = files.trim().split("\\s*,\\s*");
    if (split != null) {
      for (String name : split) {
        if (name.endsWith("*")) {
          this.matchers.add(new WildcardMatcher(name));
        }
        else {
          this.matchers.add(new NameMatcher(name));
        }
      }
    }
  }

  public void addConfiguredFileset(FileSet files) {
    this.includes.addAll(getFiles(files));
  }

  /**
   * Resolves each included relative path against the scanner's base directory, so the JARs open
   * regardless of the working directory.
   */
  protected List<File> getFiles(FileSet fileset) {
    List<File> result = new ArrayList<File>();
    
    FileScanner scanner = fileset.getDirectoryScanner(getProject());
    String[] files = scanner.getIncludedFiles();
    for (int i = 0; i < files.length; i++) {
      result.add(new File(scanner.getBasedir(), files[i]));
    }
    
    return result;
  }
  
  protected interface Matcher {
    boolean matches(String name);
  }
  
  /**
   * Compares against the entry's whole name including folders, so a bare file name only matches
   * entries at the archive root.
   */
  protected class NameMatcher implements Matcher {
    private String name;
    
    public NameMatcher(String name) {
      this.name = name;
    }

    @Override
    public boolean matches(String name) {
      return name.equals(this.name);
    }
  }
  
  protected class WildcardMatcher implements Matcher {
    private String name;
    
    /**
     * Removes the single trailing asterisk, so "*" becomes an empty prefix that accepts every
     * non-directory entry.
     */
    public WildcardMatcher(String name) {
      if (name.endsWith("*")) {
        name = name.substring(0, name.length() - 1);
      }
      
      this.name = name;
    }

    @Override
    public boolean matches(String name) {
      return name.startsWith(this.name);
    }
  }
}
