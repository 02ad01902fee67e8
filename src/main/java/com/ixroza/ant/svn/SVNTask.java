/*
 * Base Ant task that holds SVN connection settings and lazily builds one client manager and
 * repository session for subclasses. getRepository creates both on first use, and getClientManager
 * relies on it, so the manager exists only after a repository has been requested. find lists a
 * repository directory and its subdirectories to a given depth, keyed by entry name.
 */
package com.ixroza.ant.svn;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.tools.ant.Task;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNTask extends Task {
	private String svnurl;

	private String svnuser;

	private String svnpasswd;

	/**
	 * Created together with repository in getRepository and reused for the task's lifetime.
	 */
	private SVNClientManager manager;
	
	private SVNRepository repository;

	protected SVNRepository getRepository() throws SVNException {
		if (repository == null) {
			// Registers the DAV (http/https) and svn protocol factories before any URL is opened.
			DAVRepositoryFactory.setup();
			SVNRepositoryFactoryImpl.setup();
	
			// Without svnurl nothing is created, so both getters return null.
			if (svnurl != null) {
				DefaultSVNOptions options = SVNWCUtil.createDefaultOptions(true);
				// Credentials are used only when both user and password are set; otherwise the
				// manager uses the default options alone.
				if (svnuser != null && svnpasswd != null) {
					manager = SVNClientManager.newInstance(options, svnuser, svnpasswd);
				} else {
					manager = SVNClientManager.newInstance(options);
				}
				// parseURIDecoded expects a URL whose path is not percent-encoded.
				repository = manager.createRepository(SVNURL.parseURIDecoded(svnurl), false);
			} 
		}
		return repository;
	}
	
	protected SVNClientManager getClientManager() throws SVNException {
		if (manager == null) {
			// The manager is only ever made as a side effect of getRepository.
			getRepository();
		}
		return manager;
	}

	protected Map<String, SVNDirEntry> getEntries(String root, SVNRepository repo, int depth) throws SVNException {
		return find(root, depth, repo);
	}

	protected Map<String, SVNDirEntry> find(String root, int depth, SVNRepository repo) throws SVNException {
		// Depth counts levels to list: 1 lists root alone, 2 also lists each subdirectory, and 0
		// ends the recursion.
		if (depth == 0) {
			// All done
			return null;
		}
		log("Find [" + repo.getRepositoryRoot(true).toDecodedString() + "] root [" + root + "]");

		Map<String, SVNDirEntry> result = new HashMap<String, SVNDirEntry>();
		// -1 reads the directory at the latest revision.
		Collection<SVNDirEntry> entries = repo.getDir(root, -1, (SVNProperties) null, (Collection) null);
		if (entries != null && !entries.isEmpty()) {
			for (SVNDirEntry entry : entries) {
				log(" Adding [" + entry.getName() + "]");
				// Keys are bare names, not paths; for example root "p" at depth 2 holding
				// directory a with file x gives keys a and x.
				result.put(entry.getName(), entry);
				Map<String, SVNDirEntry> recurse = entry.getKind() == SVNNodeKind.DIR ? find(root + "/" + entry.getName(), depth - 1, repo) : null;
				if (recurse != null) {
					// an entry nearer the root keeps its name
					recurse.keySet().removeAll(result.keySet());
					result.putAll(recurse);
				}
			}
		}
		return result;
	}

	public void setSvnurl(String svnurl) {
		this.svnurl = svnurl;
	}

	public void setSvnuser(String svnuser) {
		this.svnuser = svnuser;
	}

	public void setSvnpasswd(String svnpasswd) {
		this.svnpasswd = svnpasswd;
	}
}
