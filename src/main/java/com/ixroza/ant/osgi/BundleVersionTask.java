/*
 * Rewrites OSGi bundle JARs with a Bundle-Version whose qualifier defaults to the date their
 * project last changed in Subversion. execute opens a repository session and caches directory
 * entries under root and, when tag is set, under the tag path. It then reads each JAR's symbolic
 * name and looks up its entry. With a tag, only bundles whose project revision is newer than the
 * tagged one are rewritten, and untagged ones follow updateNew; without a tag, every bundle with a
 * project entry is rewritten. Each rewrite writes a new JAR, named by the template, in dest or
 * next to the source.
 */
package com.ixroza.ant.osgi;

import com.digev.fw.util.MapFormat;
import com.ixroza.ant.svn.SVNTask;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;
import org.osgi.framework.Version;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

public class BundleVersionTask extends SVNTask {
  private String  tag;
  private String  root        = "";
  private int     depth       = 2;
  private boolean verbose     = false;
  /**
   * Placeholders are filled from the keys built in updateBundleFromProject. With the defaults,
   * bundle com.x.y at version 1.2.3.q is written as com.x.y_1.2.3.q.jar.
   */
  private String  template    = "{symbolicName}_{version}.jar";
  /**
   * When set, replaces the date-based qualifier for every rewritten bundle.
   */
  private String  qualifier;
  /**
   * Decides whether bundles with no entry under the tag path are versioned (true) or copied
   * unchanged to dest (false).
   */
  private boolean updateNew   = true;
  
  /**
   * Raw list of FileSet objects; getFiles casts each element back.
   */
  private List                 bundles = new ArrayList();
  /**
   * Minute-resolution timestamp used as the default qualifier, giving a twelve-digit string.
   */
  private SimpleDateFormat     formatter;
  private File                 dest;
  
  public BundleVersionTask() {
    this.formatter = new SimpleDateFormat("yyyyMMddHHmm");
  }
  
  public void addConfiguredBundles(FileSet bundles) {
    this.bundles.add(bundles);
  }
  
  public void setTag(String tag) {
    this.tag = tag;
  }

  public void setRoot(String root) {
    this.root = root;
  }

  public void setVerbose(boolean verbose) {
    this.verbose = verbose;
  }
  
  public void setTemplate(String template) {
    this.template = template;
  }
  
  public void setDest(File dest) {
    this.dest = dest;
  }
  
  public void setUpdateNew(boolean update) {
    this.updateNew = update;
  }
  
  public void execute() throws BuildException {
    if (this.tag == null) {
      log("No tag specified, versioning all specified bundles.");
    }
    
    try {
      // A null repository ends the task without error.
      SVNRepository repo = getRepository();
      if (repo == null) {
        return;
      }
      
      try {
        //
        // Get the latest repository version for a baseline
        //
        long revision = repo.getLatestRevision();
        log("Got SVN version [" + revision + "]");
        
        //
        // Collect the directory names so we can determine the revision of the project
        //
        log("Caching SVN directories at [" + repo.getRepositoryRoot(false) + "/" + this.root + "]...");
        // Later lookups use the bundle symbolic name as the key, so a bundle is processed only
        // when this map has an entry under that name.
        Map<String, SVNDirEntry> dirs = getEntries(this.root, repo, this.depth);
        
        //
        // If we're given a tag, determine the tag versions so we can compare to the project versions
        //
        if (this.tag != null) {
          log("Caching SVN tags at [" + repo.getRepositoryRoot(false) + "/" + this.tag + "]...");
          Map<String, SVNDirEntry> tags = getEntries(this.tag, repo, this.depth);
          
          List<File> files = getFiles(this.bundles);
          for (File file : files) {
            processBundle(file, dirs, tags);
          }
        }
        else {
          List<File> files = getFiles(this.bundles);
          for (File file : files) {
            processBundle(file, dirs, null);
          }
        }
      }
      catch (SVNException e) {
        throw new BuildException(e);
      }
      catch (IOException e) {
        throw new BuildException(e);
      }
      finally {
        // The session is closed whether processing succeeds or fails, before any exception is
        // rethrown as a BuildException.
        repo.closeSession();
      }
    }
    catch (SVNException e) {
      throw new BuildException(e);
    }
  }
  
  /**
   * Reads only the manifest and closes the JarFile straight away, so the archive is not held open
   * while it is later copied or rewritten. Files without a manifest or without Bundle-SymbolicName
   * are skipped silently.
   */
  protected void processBundle(File file, Map<String, SVNDirEntry> dirs, Map<String, SVNDirEntry> tags) throws IOException, SVNException {
    JarFile bundle = new JarFile(file);
    Manifest manifest = bundle.getManifest();
    bundle.close();
    if (manifest == null) {
      return;
    }
    
    String symbolicName = manifest.getMainAttributes().getValue("Bundle-SymbolicName");
    if (symbolicName == null) {
      return;
    }
    // Drops directives and attributes after the first semicolon, so com.x.y;singleton:=true is
    // looked up as com.x.y.
    symbolicName = new AttributeString(symbolicName).getString();
    
    if (this.verbose) {
      log("Checking [" + symbolicName + "]");
    }

    //
    // Determine if the specified bundle is still in the project
    //
    SVNDirEntry dir = dirs.get(symbolicName);
    if (dir != null) {
      //
      // Determine if we're tagging
      //
      if (tags != null) {
        //
        // Get the tagged version
        //
        SVNDirEntry tag = tags.get(symbolicName);
        if (tag != null) {
          //
          // If we have a more recently modified dir entry than the tagged version, update the bundle
          //
          if (dir.getRevision() > tag.getRevision()) {
            log("Bundle [" + symbolicName + "] tag revision [" + tag.getRevision() + "] current revision [" + dir.getRevision() + "]");
            
            updateBundleFromProject(dir, file, manifest);
          }
        }
        else {
          log("Could not find tag for [" + symbolicName + "], assuming new file");
          
          //
          // Either version the untagged bundle or copy it unchanged
          //
          if (this.updateNew) {
            updateBundleFromProject(dir, file, manifest);
          }
          else if (this.dest != null) {
            // Copied only when a destination is set; otherwise the untagged bundle is left where
            // it is.
            FileUtils.copyFileToDirectory(file, this.dest);
          }
        }
      }
      else {
        updateBundleFromProject(dir, file, manifest);
      }
    }
    else {
      log("Could not find directory for [" + symbolicName + "]");
    }
  }
  
  /**
   * Keeps major, minor and micro from the manifest and replaces any existing qualifier, so
   * 1.2.3.old with qualifier q becomes 1.2.3.q. When Bundle-Version is absent, it logs every main
   * attribute for diagnosis and returns null.
   */
  protected Version constructVersion(Manifest manifest, String qualifier) {
    String version = manifest.getMainAttributes().getValue("Bundle-Version");
    if (version != null) {
      Version v = Version.parseVersion(version);
      return new Version(v.getMajor(), v.getMinor(), v.getMicro(), qualifier);
    }
    else {
      log("No version found for [" + manifest.getMainAttributes().getValue("Bundle-SymbolicName") + "]");
      
      for (Object key : manifest.getMainAttributes().keySet()) {
        log("   [" + key + "] = [" + manifest.getMainAttributes().getValue((Attributes.Name) key) + "]");
      }
      return null;
    }
  }
  
  protected void updateBundleFromProject(SVNDirEntry project, File file, Manifest manifest) throws IOException {
    String symbolicName = new AttributeString(manifest.getMainAttributes().getValue("Bundle-SymbolicName")).getString();
    
    // Uses the project's last-change date at minute resolution unless a fixed qualifier was
    // configured.
    String qualifier = (this.qualifier == null) ? this.formatter.format(project.getDate()) : this.qualifier;
    Version version = constructVersion(manifest, qualifier);
    if (version == null) {
      return;
    }

    // The manifest object is changed in place just below, and that changed copy is what
    // updateBundle writes into the new JAR.
    log("Setting bundle [" + symbolicName + "] version [" + version + "]");
    
    //
    // Update the manifest
    //
    manifest.getMainAttributes().put(new Attributes.Name("Bundle-Version"), version.toString());
    
    //
    // Create values for variable expansion
    //
    Map<String, Object> props = new HashMap<String, Object>();
    // The template placeholders refer to these keys. version is the full text including the
    // qualifier, while major, minor and micro are integers.
    props.put("symbolicName", symbolicName);
    props.put("version",      version.toString());
    props.put("major",        version.getMajor());
    props.put("minor",        version.getMinor());
    props.put("micro",        version.getMicro());
    props.put("qualifier",    version.getQualifier());
    
    //
    // Create the bundle
    //
    updateBundle(file, manifest, props);
  }
  
  /**
   * Reads the whole source JAR into memory before opening the output. The output may be the same
   * path as the input, when dest is unset and the template reproduces the file name, and this
   * order means the source is never read while it is being truncated.
   */
  protected void updateBundle(File file, Manifest manifest, Map props) throws IOException {
    File dir = (this.dest == null) ? file.getParentFile() : this.dest;
    
    String filename = MapFormat.format(this.template, props);
    
    File updated = new File(dir, filename);
    if (this.verbose) {
      log("Created file [" + updated + "]");
    }
    
    JarInputStream istrm = new JarInputStream(new ByteArrayInputStream(FileUtils.readFileToByteArray(file)));
    // Passing the manifest here writes it as the first entry of the new archive.
    JarOutputStream ostrm = new JarOutputStream(new BufferedOutputStream(new FileOutputStream(updated)), manifest);

    try {
      for (JarEntry entry = istrm.getNextJarEntry(); entry != null; entry = istrm.getNextJarEntry()) {
        // Skips any original manifest entry so the archive does not end up with two; the name
        // comparison ignores case.
        if (! entry.getName().equalsIgnoreCase("META-INF/MANIFEST.MF")) {
          try {
            // A fresh entry carrying only the name is created, so the original entry's size, time
            // and compression settings are not carried over.
            JarEntry sink = new JarEntry(entry.getName());
            ostrm.putNextEntry(sink);
            
            int ch = istrm.read();
            while (ch != -1) {
              ostrm.write(ch);
              ch = istrm.read();
            }
            
            ostrm.closeEntry();
          }
          catch (ZipException e) {
            log(e.getLocalizedMessage());
          }
        }
        
        istrm.closeEntry();
      }
      
      // finish writes the archive's central directory, and close then releases the file.
      ostrm.finish();
    } finally {
      ostrm.close();
      istrm.close();
    }
  }
  
  /**
   * Flattens all configured filesets into one list, in the order they were added.
   */
  protected List<File> getFiles(List filesets) {
    List<File> results = new ArrayList<File>();
    
    Iterator it = filesets.iterator();
    while (it.hasNext()) {
      FileSet fileset = (FileSet) it.next();
      results.addAll(getFiles(fileset));
    }
    
    return results;
  }
  
  protected List<File> getFiles(FileSet fileset) {
    List<File> result = new ArrayList<File>();
    
    FileScanner scanner = fileset.getDirectoryScanner(getProject());
    String[] files = scanner.getIncludedFiles();
    for (int i = 0; i < files.length; i++) {
      if (this.verbose) {
        log("Adding file " + files[i]);
      }
      // Each path is resolved against its own fileset's base directory.
      result.add(new File(scanner.getBasedir(), files[i]));
    }
    
    return result;
  }

  public void setQualifier(String qualifier) {
    this.qualifier = qualifier;
  }
}
