/*
 * Gives Ant task subclasses a list of OBR repositories built from a comma-separated repositories
 * attribute. The list is read on the first call to getRepositories and reused on every later call.
 */
package com.ixroza.ant.osgi;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.felix.bundlerepository.RepositoryImpl;
import org.apache.tools.ant.Task;
import org.osgi.service.obr.Repository;

/**
 * A task that reads OBR repositories: the repositories attribute lists their URLs, separated by commas.
 */
public abstract class RepositoryTask extends Task {

	private String repositories;
	
	private List<Repository> loaded;
	
	public void setRepositories(String repositories) {
		this.repositories = repositories;
	}
	
	protected List<Repository> getRepositories() throws Exception {
		// The list is loaded only once, so calling setRepositories after the first load has no
		// effect. With no attribute set, the result is an empty list.
		if (loaded == null) {
			loaded = new ArrayList<Repository>();
			if (repositories != null) {
				for (String url : repositories.split(",")) {
					log("Reading repository [" + url.trim() + "]");
					// Each entry is trimmed, so spaces after the commas are allowed.
					loaded.add(new RepositoryImpl(null, new URL(url.trim()), null));
				}
			}
		}
		return loaded;
	}
}
