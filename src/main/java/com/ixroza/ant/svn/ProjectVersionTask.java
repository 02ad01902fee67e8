/*
 * Stamps one OSGi version into the manifest of each project found under a repository path. execute
 * checks the temp and version attributes, opens the repository through the base task and lists
 * entries under root with getEntries. It then calls processProject for each entry. processProject
 * reads META-INF/MANIFEST.MF and checks out its directory into temp. It sets Bundle-Version and a
 * version attribute on each Export-Package clause, writes the file back and commits it through the
 * client manager that the earlier getRepository call created.
 */
package com.ixroza.ant.svn;

import com.ixroza.ant.osgi.AttributeString;
import com.ixroza.io.StreamDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.activation.DataHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;
import org.osgi.framework.Version;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNCommitItem;
import org.tmatesoft.svn.core.wc.SVNCommitPacket;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNUpdateClient;

public class ProjectVersionTask extends SVNTask {
	/**
	 * Repository path, relative to the task's svnurl, whose children are treated as projects; it
	 * also prefixes every manifest path.
	 */
	private String root;

	private Version version;

	/**
	 * Local directory under which each project's META-INF is checked out into a subdirectory named
	 * after the project.
	 */
	private File temp;

	/**
	 * Passed to find as its depth, so at 1 only the direct children of root are listed.
	 */
	private int depth = 1;

	public void execute() throws BuildException {
		// Both checks run before any repository access, so a missing attribute fails the build
		// without opening a session.
		if (temp == null) {
			throw new BuildException("A temporary directory is requyired by this task.  Please use the \"temp\" attribute");
		}
		if (version == null) {
			throw new BuildException("A version is required by this task.  Please use the \"version\" attribute");
		}
		try {
			SVNRepository repo = getRepository();
			// getRepository returns null when no svnurl was set, and then the task does nothing.
			if (repo != null) {
				try {
					long revision = repo.getLatestRevision();
					log("Got SVN version [" + revision + "]");
					log("Caching SVN directories at [" + repo.getRepositoryRoot(false) + "/" + root + "]...");
					Map<String, SVNDirEntry> dirs = getEntries(root, repo, depth);
					if (!dirs.isEmpty()) {
						// Keys are bare entry names from find; files and directories are both
						// processed, and those without a manifest are only logged.
						for (String name : dirs.keySet()) {
							processProject(repo, name, dirs.get(name));
						}

					}
				} catch (SVNException e) {
					throw new BuildException(e);
				} catch (IOException e) {
					throw new BuildException(e);
				} finally {
					// The session is closed even when a project fails, but that failure still
					// stops the remaining projects.
					repo.closeSession();
				}
			}
		} catch (SVNException e) {
			throw new BuildException(e);
		}
	}

	public void setRoot(String root) {
		this.root = root;
	}

	public void setTemp(File temp) {
		this.temp = temp;
	}

	public void setVersion(String version) {
		// Parsed once here, so a malformed value fails when Ant sets the attribute; for example
		// "1.2" is written out as 1.2.0.
		this.version = Version.parseVersion(version);
	}

	protected void processProject(SVNRepository repo, String projectName, SVNDirEntry project) throws SVNException,
			IOException {
		log("Processing project [" + projectName + "]");
		String manifestPath = root + "/" + project.getRelativePath() + "/META-INF/MANIFEST.MF";
		// -1 selects the latest revision
		SVNDirEntry info = repo.info(manifestPath, -1);
		// info is null when the manifest path does not exist at that revision.
		if (info != null) {
			log("Found manifest for [" + projectName + "] at revision [" + info.getRevision() + "]");
			// The manifest's own last-changed revision is checked out, and the file is rewritten
			// in place so that working copy can be committed.
			File file = checkout(projectName, info);
			if (file == null) {
				throw new BuildException("Could not check out [" + manifestPath + "]");
			}
			Manifest manifest = new Manifest();
			FileInputStream istrm = new FileInputStream(file);
			try {
				manifest.read(istrm);
			} finally {
				istrm.close();
			}
			// Bundle-Version is overwritten or added, and every Export-Package clause then gets a
			// version attribute with the same value.
			manifest.getMainAttributes().put(new Attributes.Name("Bundle-Version"), version.toString());
			List<AttributeString> exports = AttributeString.parseValue(manifest.getMainAttributes().getValue(
					"Export-Package"));
			if (exports != null && !exports.isEmpty()) {
				for (AttributeString export : exports) {
					export.setAttribute("version", version.toString());
				}
			}
			// Clauses are joined back with commas in their parsed order.
			manifest.getMainAttributes().put(new Attributes.Name("Export-Package"), StringUtils.join(exports, ','));

			FileOutputStream ostrm = new FileOutputStream(file);
			try {
				manifest.write(ostrm);
			} finally {
				ostrm.close();
			}
			// The repository-relative path is passed along so the single commit item can be
			// pointed at it.
			commit(manifestPath, file);
		} else {
			log("No manifest found at [" + manifestPath + "]");
		}
	}

	protected File checkout(String projectName, SVNDirEntry manifest) throws SVNException {
		// Each project gets its own directory under temp, so projects never share a working copy.
		File result = new File(temp, projectName);
		result.mkdirs();
		SVNClientManager client = getClientManager();
		SVNUpdateClient update = client.getUpdateClient();
		// Checks out the manifest's parent directory non-recursively at the manifest's revision,
		// leaving the peg revision undefined.
		update.doCheckout(manifest.getURL().removePathTail(), result, SVNRevision.UNDEFINED, SVNRevision.create(manifest.getRevision()),
				false);
		return new File(result, "MANIFEST.MF");
	}

	protected void commit(String manifestPath, File manifest) throws SVNException {
		SVNClientManager client = getClientManager();
		SVNCommitClient committer = client.getCommitClient();
		// Collects changes for this one file only, without keeping locks, forcing or recursing.
		SVNCommitPacket commit = committer.doCollectCommitItems(new File[] { manifest }, false, false, false);
		SVNCommitItem[] items = commit.getCommitItems();
		// Exactly one item is expected; an unmodified manifest yields none, and then nothing is
		// committed.
		if (items != null && items.length == 1) {
			SVNCommitItem item = items[0];
			item.setPath(manifestPath);
			committer.doCommit(commit, false, "Update Manifest version to [" + version + "]");
		} else {
			log("Warning: Could not create commit items for [" + manifestPath + "]");
		}
	}

	/**
	 * Serialises the manifest into memory, copies those bytes through a DataHandler into a file
	 * named name under temp and returns that file.
	 */
	protected File dump(String name, Manifest manifest) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		manifest.write(buffer);
		File result = new File(temp, name);
		DataHandler handler = new DataHandler(new StreamDataSource(new ByteArrayInputStream(buffer.toByteArray())));
		FileOutputStream ostrm = new FileOutputStream(result);
		try {
			handler.writeTo(ostrm);
		} finally {
			ostrm.close();
		}
		return result;
	}
}
