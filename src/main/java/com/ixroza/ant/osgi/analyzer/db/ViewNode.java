/*
 * Wraps one graph node as a database view. The view's name, definition statement and version are
 * kept as string properties on the node. Its columns are outgoing edges labelled "column" that
 * point at column nodes. The wrapped node can be swapped through setNode, and every accessor reads
 * from whichever node is current.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Edge;
import com.ixroza.ant.graph.Node;
import com.ixroza.ant.graph.NodeAccess;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Version;

public class ViewNode implements NodeAccess
{
	private static final String NAME_PROP = "name";
	private static final String STATEMENT_PROP = "statement";
	protected static final String VERSION_PROP = "version";
	private static final String COLUMN_RELATIONSHIP = "column";
	
	private Node node;

	public ViewNode(Node node)
	{
		this.node = node;
	}
	public void clear()
	{
		// Removes every outgoing edge, whatever its label, not only the column edges.
		Iterable<Edge> out = node.getEdges(Node.Direction.OUT);
		if (out != null)
		{
			for(Edge edge: out)
			{
				edge.remove();
			}
		}
	}
	
	@Override
	public Node getNode()
	{
		return node;
	}

	@Override
	public void setNode(Node node)
	{
		this.node = node;
	}

	public void setName(String name)
	{
		getNode().setProperty(NAME_PROP, name);
	}
	public String getName()
	{
		return (String)node.getProperty(NAME_PROP);
	}

	public void setDefinition(String statement)
	{
		getNode().setProperty(STATEMENT_PROP, statement);
	}

	public String getDefinition()
	{
		return (String)node.getProperty(STATEMENT_PROP);
	}
	
	/**
	 * Returns null when the graph yields no edge iterable at all, and an empty array when there
	 * are no column edges. Each call builds new ColumnNode wrappers around the edge targets.
	 */
	public ColumnNode[] getColumns()
	{
		Iterable<Edge> edges = node.getEdges(Node.Direction.OUT, COLUMN_RELATIONSHIP);
		if (edges != null)
		{
			List<ColumnNode> result = new ArrayList<>();
			for(Edge edge: edges)
			{
				result.add(new ColumnNode(edge.getTo()));
			}
			return result.toArray(new ColumnNode[result.size()]);
		}
		return null;
	}
	
	public void addColumn(ColumnNode column)
	{
		node.addEdgeTo(column.getNode(), COLUMN_RELATIONSHIP);
	}

	public void setVersion(Version version)
	{
		// A null version leaves any stored version unchanged, while the String overload stores
		// exactly what it is given, null included.
		if (version != null)
		{
			node.setProperty(VERSION_PROP, version.toString());
		}
	}
	public void setVersion(String version)
	{
		node.setProperty(VERSION_PROP, version);
	}

	public Version getVersion()
	{
		// The stored text is parsed as an OSGi version, so "1.2.3" gives major 1, minor 2, micro
		// 3. A missing property gives null.
		String version = (String)node.getProperty(VERSION_PROP);
		if (version != null)
		{
			return Version.parseVersion(version);
		}
		return null;
	}
}
