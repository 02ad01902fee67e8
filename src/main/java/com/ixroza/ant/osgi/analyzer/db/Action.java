/*
 * Describes schema change steps, each tied to the version that introduced it and to the graph node
 * it acts on. AbstractAction stores the version and the node. Each subclass accepts a typed node
 * wrapper, stores it as a plain NodeAccess, and builds a fresh wrapper of its own kind around the
 * underlying node whenever it is read back. createElement yields null for every class here,
 * because none overrides it.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.NodeAccess;

import org.osgi.framework.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Action {

	/**
	 * Returns the version the action was introduced
	 */
	Version getVersion();
	
	/**
	 * The node the action targets, exactly as the NodeAccess that was stored.
	 */
	NodeAccess getNode ();
	
	Element createElement (Document document);
	
	/**
	 * Concrete base that holds both values; the no-argument constructors of the subclasses leave
	 * them null until the setters run.
	 */
	public static class AbstractAction implements Action {

		private Version version;
		private NodeAccess node;
		
		@Override
		public Version getVersion() {
			return version;
		}

		@Override
		public NodeAccess getNode() {
			return node;
		}

		@Override
		public Element createElement(Document document) {
			
			// No element is produced for any action in this file.
			return null;
		}

		public void setVersion (Version version) {
			this.version = version;
		}

		public void setNode (NodeAccess node) {
			this.node = node;
		}
		
		
	}
	
	public static class CreateTable extends AbstractAction {
		
		public CreateTable () {
		}
		
		public CreateTable (TableNode table) {
			setTable(table);
		}

		/**
		 * Returns a new TableNode over the same underlying node, not the instance passed in. It
		 * does not check what kind of node was stored, and it throws NullPointerException if no
		 * node was set.
		 */
		public TableNode getTable () {
			return new TableNode(getNode().getNode());
		}

		public void setTable (TableNode table) {
			setNode(table);
		}
	}
	
	/**
	 * The two view actions are identical apart from their class; the class alone tells a creation
	 * from an alteration.
	 */
	public static class CreateView extends AbstractAction {
		
		public CreateView () {
		}
		
		public CreateView (ViewNode view) {
			setView(view);
		}

		public ViewNode getView () {
			return new ViewNode(getNode().getNode());
		}

		public void setView (ViewNode view) {
			setNode(view);
		}
	}
	
	public static class AlterView extends AbstractAction {
		
		public AlterView () {
		}
		
		public AlterView (ViewNode view) {
			setView(view);
		}

		public ViewNode getView () {
			return new ViewNode(getNode().getNode());
		}

		public void setView (ViewNode view) {
			setNode(view);
		}
	}
	
	public static class AddColumn extends AbstractAction {

		public AddColumn () {}

		public AddColumn (ColumnNode column) {
			setColumn(column);
		}

		public ColumnNode getColumn () {
			// Rewraps whatever node was stored as a ColumnNode, the same way as the table and view
			// getters.
			return new ColumnNode(getNode().getNode());
		}

		public void setColumn (ColumnNode column) {
			setNode(column);
		}
	}

	public static class AlterColumn extends AbstractAction {

		public AlterColumn () {}

		public AlterColumn (ColumnNode column) {
			setColumn(column);
		}

		public ColumnNode getColumn () {
			return new ColumnNode(getNode().getNode());
		}

		public void setColumn (ColumnNode column) {
			setNode(column);
		}
	}
	
	/**
	 * The three index actions hold an IndexNode in the same way and differ only by class.
	 */
	public static class RecreateIndex extends AbstractAction {
		
		public RecreateIndex () {}
		
		public RecreateIndex (IndexNode index) {
			setIndex(index);
		}
		
		public IndexNode getIndex () {
			return new IndexNode(getNode().getNode());
		}
		
		public void setIndex (IndexNode index) {
			setNode(index);
		}
	}

	public static class CreateIndex extends AbstractAction {
		
		public CreateIndex () {}
		
		public CreateIndex (IndexNode index) {
			setIndex(index);
		}
		
		public IndexNode getIndex () {
			return new IndexNode(getNode().getNode());
		}
		
		public void setIndex (IndexNode index) {
			setNode(index);
		}
	}
	
	public static class DropIndex extends AbstractAction {
		
		public DropIndex () {}
		
		public DropIndex (IndexNode index) {
			setIndex(index);
		}
		
		public IndexNode getIndex () {
			return new IndexNode(getNode().getNode());
		}
		
		public void setIndex (IndexNode index) {
			setNode(index);
		}
		
	}
	
	/**
	 * The primary key actions, and the foreign key actions below, follow the same pattern of
	 * storing the wrapper and rewrapping it on read.
	 */
	public static class AddPrimaryKey extends AbstractAction {
		
		
		public AddPrimaryKey () {}
		
		public AddPrimaryKey (PrimaryKeyNode pk) {
			setPrimaryKey(pk);
		}
		
		public PrimaryKeyNode getPrimaryKey () {
			return new PrimaryKeyNode(getNode().getNode());
		}
		
		public void setPrimaryKey (PrimaryKeyNode pk) {
			setNode(pk);
		}
	}
	
	public static class DropPrimaryKey extends AbstractAction {
		
		
		public DropPrimaryKey () {}
		
		public DropPrimaryKey (PrimaryKeyNode pk) {
			setPrimaryKey(pk);
		}
		
		public PrimaryKeyNode getPrimaryKey () {
			return new PrimaryKeyNode(getNode().getNode());
		}
		
		public void setPrimaryKey (PrimaryKeyNode pk) {
			setNode(pk);
		}
	}

	public static class AddForeignKey extends AbstractAction {
		
		public AddForeignKey () {}
		
		public AddForeignKey (ForeignKeyNode fk) {
			setForeignKey(fk);
		}
		
		public ForeignKeyNode getForeignKey () {
			return new ForeignKeyNode(getNode().getNode());
		}
		
		public void setForeignKey (ForeignKeyNode fk) {
			setNode(fk);
		}
	}

	public static class DropForeignKey extends AbstractAction {
		
		public DropForeignKey () {}
		
		public DropForeignKey (ForeignKeyNode fk) {
			setForeignKey(fk);
		}
		
		public ForeignKeyNode getForeignKey () {
			return new ForeignKeyNode(getNode().getNode());
		}
		
		public void setForeignKey (ForeignKeyNode fk) {
			setNode(fk);
		}
	}
}
