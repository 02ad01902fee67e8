/*
 * Describes one target database for DDL generation: its name, its statement delimiter, and a map
 * from output name to transformation name.
 */
package com.ixroza.ant.osgi.db.generator;

import java.util.HashMap;
import java.util.Map;

public class DatabaseInfo
{
	public static final String SCHEMA_TRANSFORMER = "schema";
	public static final String DELETE_TRANSFORMER = "schema_delete";
	
	private String name;
	private String delimiter;
	private Map<String, String> transformers;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getDelimiter()
	{
		return delimiter;
	}
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	/**
	 * Once any entry is added this way, the two default entries from getTransformers are never
	 * filled in.
	 */
	public void addTransformer(String out, String transformation)
	{
		if (transformers == null)
		{
			transformers = new HashMap<String, String>();
		}
		transformers.put(out, transformation);
	}
	public Map<String, String> getTransformers()
	{
		// With nothing added or set, defaults to "schema" → name and "schema_delete" → name +
		// "_delete", e.g. mydb and mydb_delete. The name is read at that first call, so setName
		// must come before it.
		if (transformers == null)
		{
			transformers = new HashMap<String, String>();
			transformers.put(SCHEMA_TRANSFORMER, getName());
			transformers.put(DELETE_TRANSFORMER, getName() + "_delete");
		}
		return transformers;
	}
	public void setTransformers(Map<String, String> transformers)
	{
		this.transformers = transformers;
	}
}
