/*
 * Store that schema parsing fills with named tables, named views and recorded actions, and that
 * reports the version of the resource being parsed.
 */
package com.ixroza.ant.osgi.analyzer.db;

import org.osgi.framework.Version;

public interface AnalyzerContext {

	TableNode getTable (String name);
	
	void addTable (TableNode table);

	Iterable<TableNode> getTables ();
	
	ViewNode getView (String name);
	
	void addView (ViewNode view);

	Iterable<ViewNode> getViews ();
	
	void addAction (Action action);

	Iterable<Action> getActions ();
	
	Version getCurrentResourceVersion ();
}
