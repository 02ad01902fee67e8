/*
 * Ant task that compares bundle JARs from nested filesets with the resources of the repositories
 * that RepositoryTask provides. A JAR whose symbolic name matches no repository resource (ignoring
 * case) counts as added, if its manifest has both a version and a symbolic name. A JAR whose
 * version is above the highest matched repository version counts as updated. The results either
 * restrict a referenced FileSet through a selector, or are copied into destdir, or both.
 * addMissing and addedOnly choose which of the two sets take part.
 */
package com.ixroza.ant.osgi;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.selectors.FileSelector;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;
import org.osgi.service.obr.Repository;
import org.osgi.service.obr.Resource;

public class RepositoryDiffTask extends RepositoryTask {

	private List<FileSet> filesets = new LinkedList<FileSet>();
	
	private String refid;
	private String destdir;
	
	private boolean addMissing = true;
	private boolean addedOnly = false;
	
	public void setRefid(String refid) {
		// Ant properties in the reference id are expanded when the attribute is set.
		this.refid = getProject().replaceProperties(refid);
	}
	
	public void setDestdir(String destdir) {
		this.destdir = destdir;
	}
		
	public void setAddMissing(boolean add) {
		this.addMissing = add;
	}
	
	public void setAddedOnly(boolean addedOnly) {
		this.addedOnly = addedOnly;
	}
	
	public void addConfiguredFiles(FileSet fs) {
		filesets.add(fs);
	}
	
	public void execute() throws BuildException {
		
		// At least one output, refid or destdir, is required; both may be given.
		if (refid == null && destdir == null) {
			throw new BuildException("Either a refid or destdir attribute must be provided");
		}
		
		Object ref = null;
		File dest = null;
		
		if (refid != null) {
			ref = getProject().getReference(refid);
			if (ref == null || !(ref instanceof FileSet)) {
				throw new BuildException("["+refid+"] must reference a FileSet");
			}
		}
		
		if (destdir != null) {
			dest = new File(this.destdir);
			if (!dest.exists() || !dest.isDirectory()) {
				throw new BuildException("The destdir attribute ["+this.destdir+"] must point to an existing directory");
			}
		}
		
		try {
		
			Set<File> added = new HashSet<File>();
			Set<File> updated = new HashSet<File>();
			
			getModifications(added, updated);
			
			log("Found ["+added.size()+"] added files, ["+updated.size()+"] updated files.");
			
			if (ref != null) {
				// Passing null drops that set: addMissing false leaves out added files, and
				// addedOnly true leaves out updated files.
				configureFileSet((FileSet)ref, addMissing ? added : null, addedOnly ? null : updated);
			}
			
			if (dest != null) {
				copyFileSet(dest, addMissing ? added : null, addedOnly ? null : updated);
			}
			
		} catch (Exception e) {
			// Any failure while reading JARs or copying is rethrown as a BuildException.
			throw new BuildException(e);
		}
		
	}
	
	protected void getModifications(Set<File> added, Set<File> updated) throws Exception {
		for (File file : flattenFileSets(filesets)) {
			// Each JAR is closed in the finally block, even when a repository lookup throws.
			JarFile jar = new JarFile(file);
			try {
				Set<Resource> resources = getMatchingResources(jar);
				if (resources == null || resources.isEmpty()) {
					// The bundle doesn't exist in the repository, it's new.
					if (isValidBundle(jar)) {
						log("["+jar.getName()+"] added");
						added.add(file);
					}
				} else {
					// Check whether the bundle is newer than the repository's latest version
					if (isUpdated(resources, jar)) {
						log("["+jar.getName()+"] updated");
						updated.add(file);
					}
				}
			} finally {
				jar.close();
			}
		}
	}
	
	/**
	 * Union of the matching resources from every repository; it is empty, never null, when nothing
	 * matches.
	 */
	protected Set<Resource> getMatchingResources(JarFile jar) throws Exception {
		Set<Resource> result = new HashSet<Resource>();
		for (Repository repository : getRepositories()) {
			Set<Resource> resources = findInRepository(repository, jar);
			if (resources == null || resources.isEmpty()) continue;
			result.addAll(resources);
		}
		return result;
	}
	
	
	/**
	 * A HashSet is used, so a file listed by several filesets is checked only once; iteration
	 * order is not kept.
	 */
	protected Set<File> flattenFileSets(List<FileSet> filesets) {
		
		Set<File> result = new HashSet<File>();
		
		for (FileSet fileset : filesets) { 
			result.addAll(getFiles(fileset));
		}
		
		return result;
		
	}
	
	protected List<File> getFiles(FileSet fileset) {
		List<File> result = new ArrayList<File>();
		
		FileScanner scanner = fileset.getDirectoryScanner(getProject());
		for(String file : scanner.getIncludedFiles()) {
			result.add(new File(scanner.getBasedir(), file));
		}
		
		return result;
	}
	
	protected boolean isValidBundle(JarFile jar) throws IOException {
		Manifest manifest = jar.getManifest();
		if (manifest != null) {
			String bundleVersion = manifest.getMainAttributes().getValue(Constants.BUNDLE_VERSION);
			String symbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			return (bundleVersion != null && symbolicName != null);
		}  
		log("WARNING:["+jar.getName()+"] is not a valid bundle");
		return false;
	}
	
	/**
	 * A JAR without a manifest or Bundle-Version never counts as updated. For example, "1.2.0"
	 * against a repository maximum of "1.1.5" is updated, while an equal version is not.
	 */
	protected boolean isUpdated(Set<Resource> resources, JarFile jar) throws IOException {	
		Manifest manifest = jar.getManifest();
		if (manifest != null) {
			String bundleVersion = manifest.getMainAttributes().getValue(Constants.BUNDLE_VERSION);
			if (bundleVersion != null) {
				Version version = Version.parseVersion(bundleVersion);
				Version latest = getLatestVersion(resources);
				return (version.compareTo(latest) > 0);
			} 			
		} 
		return false;
	}
	
	protected Version getLatestVersion(Set<Resource> resources) {

		// The search starts from the empty version 0.0.0, and resources with a null version are
		// skipped.
		Version result = Version.emptyVersion;
		
		for (Resource resource : resources) {
			if (resource.getVersion() != null) {
				if (resource.getVersion().compareTo(result) > 0) {
					result = resource.getVersion();
				}
			}
		}
		
		return result;
		
	}
	
	protected Set<Resource> findInRepository(Repository repository, JarFile jar) throws IOException {
		
		Set<Resource> result = new HashSet<Resource>();
		
		Manifest manifest = jar.getManifest();
		if (manifest != null) {
			String symbolicName = manifest.getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
			if (symbolicName != null) {
				symbolicName = new AttributeString(symbolicName).getString();
				for (Resource resource : repository.getResources()) {
					if (resource.getSymbolicName() != null && resource.getSymbolicName().equalsIgnoreCase(symbolicName)) {
						result.add(resource);
					}
				}
			}
		}

		return result;
	}
	
	protected void configureFileSet(FileSet set, final Set<File> added, final Set<File> updated) {
		
		// The selector is added to the project-level FileSet itself, so every later user of that
		// reference sees only files in either set. The match uses File equality, so paths must be
		// built the same way getFiles builds them.
		set.add(new FileSelector() {

			public boolean isSelected(File basedir, String filename, File file)
					throws BuildException { 
				return ((added != null && added.contains(file)) || (updated != null && updated.contains(file)));
			}
			
		});
		
	}
	
	/**
	 * Files are copied flat into the directory by name; two sources with the same name overwrite
	 * each other, and the last one copied wins.
	 */
	protected void copyFileSet(File directory, Set<File> added, Set<File> updated) throws FileNotFoundException, IOException {
		
		if (added != null) {
			for (File file : added) {
				copyFile(directory, file);
			}
		}
		
		if (updated != null) {
			for (File file : updated) {
				copyFile(directory, file);
			}
		}
		
	}
	
	protected void copyFile(File directory, File file) throws IOException {
		DataHandler handler = new DataHandler(new FileDataSource(file));
		// An existing file of the same name in the directory is overwritten.
		FileOutputStream ostrm = new FileOutputStream(new File(directory, file.getName()));
		try {
			handler.writeTo(ostrm);
		} finally {
			ostrm.close();
		}
	}
	
}
