/*
 * Typed view over a graph node that describes a database column. Every property is kept on the
 * node as a string: setters turn values into text, and getters parse them back, returning null
 * when the property is absent. getTable follows the incoming column edge to the node of the owning
 * table.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.NodeAccess;

import org.osgi.framework.Version;

public class ColumnNode implements NodeAccess {

	private final static String NAME_PROP = "name";
	private final static String LENGTH_PROP = "length";
	private final static String TYPE_PROP = "type";
	private final static String VERSION_PROP = "version";
	private final static String NULLABLE_PROP = "nullable";
	private final static String UNIT_PROP = "unit";
	private final static String DEFAULT_PROP = "default";
	private final static String PRECISION_PROP = "precision";
	private final static String SCALE_PROP = "scale";
	
	private Node node;
	
	public ColumnNode (Node node) {
		this.node = node;
	}

	/**
	 * Parsed with OSGi Version.parseVersion, so text stored through setVersion(String) that is not
	 * a valid version makes this throw IllegalArgumentException.
	 */
	public Version getVersion() {
		String version = (String)node.getProperty(VERSION_PROP);
		
		if (version != null) {
			return Version.parseVersion(version);
		}
		
		return null;
	}

	public void setName (String name) {
		node.setProperty(NAME_PROP, name);
	}

	public String getName () {
		return (String)node.getProperty(NAME_PROP);
	}
	
	/**
	 * The version must not be null, since toString is called on it.
	 */
	public void setVersion(Version version) {
		node.setProperty(VERSION_PROP, version.toString());
	}
	
	public void setVersion (String version) {
		node.setProperty(VERSION_PROP, version);
	}
	
	/**
	 * Throws NumberFormatException if the stored text is not an integer; precision and scale are
	 * read the same way.
	 */
	public Integer getLength () {
		String length = (String)node.getProperty(LENGTH_PROP);
		
		if (length != null) {
			return Integer.parseInt(length);
		}
		
		return null;
	}

	/**
	 * String.valueOf turns a null length into the text null instead of removing the property.
	 */
	public void setLength (Integer length) {
		node.setProperty(LENGTH_PROP, String.valueOf(length));
	}
	
	public String getType () {
		return (String)node.getProperty(TYPE_PROP);
	}

	public void setType (String type) {
		node.setProperty(TYPE_PROP, type);
	}
	
	/**
	 * A null argument throws NullPointerException.
	 */
	public void setNullable (Boolean nullable) {
		node.setProperty(NULLABLE_PROP, nullable.toString());
	}
	
	/**
	 * Any stored text other than true, in any letter case, reads as false.
	 */
	public Boolean isNullable () {
		String value = (String)node.getProperty(NULLABLE_PROP);
		
		if (value != null) {
			return Boolean.parseBoolean(value);
		}
		
		return null;
	}
	
	public String getUnit () {
		return (String)node.getProperty(UNIT_PROP);
	}

	public void setUnit (String unit) {
		node.setProperty(UNIT_PROP, unit);
	}
	
	public String getDefault () {
		return (String)node.getProperty(DEFAULT_PROP);
	}

	public void setDefault (String def) {
		node.setProperty(DEFAULT_PROP, def);
	}

	public Integer getPrecision () {
		String precision = (String)node.getProperty(PRECISION_PROP);
		
		if (precision != null) {
			return Integer.parseInt(precision);
		}
		
		return null;
	}
	
	public void setPrecision (Integer precision) {
		node.setProperty(PRECISION_PROP, String.valueOf(precision));
	}

	public Integer getScale () {
		String scale = (String)node.getProperty(SCALE_PROP);
		
		if (scale != null) {
			return Integer.parseInt(scale);
		}
		
		return null;
	}
	
	public void setScale (Integer scale) {
		node.setProperty(SCALE_PROP, String.valueOf(scale));
	}

	/**
	 * Follows the incoming edge labelled column and wraps its source node; returns null when no
	 * such edge exists.
	 */
	public TableNode getTable () {
		Edge tableColumnEdge = getNode().getEdge(Node.Direction.IN, "column");
		
		if (tableColumnEdge != null) {
			return new TableNode(tableColumnEdge.getFrom());
		}
		
		return null;
	}

	@Override
	public Node getNode() {
		return node;
	}

	/**
	 * Swaps the wrapped node, so later reads and writes go to the new node.
	 */
	@Override
	public void setNode(Node node) {
		this.node = node;
	}
	
}
