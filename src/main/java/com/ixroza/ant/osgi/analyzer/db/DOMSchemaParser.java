/*
 * Reads XML database-schema definitions and replays them into a graph model held by an
 * AnalyzerContext. Tables, views, columns, keys, unique constraints, indexes and sequences become
 * nodes created from the shared Graph. Each change the document describes is recorded on the
 * context as an Action. A stream is first parsed into a DOM by a namespace-aware DocumentBuilder,
 * built lazily and cached. The document is then walked by element type in a fixed order: table and
 * view creation, then column, key, foreign-key and index changes. Nodes are looked up by name in
 * the context and created only when absent, so several documents refine one model. The context's
 * current resource version stamps new or updated nodes and decides whether older column data is
 * overwritten.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Graph;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Version;
import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DOMSchemaParser {
	
	/**
	 * Cached parser, built on first use by getDocumentBuilder or injected through
	 * setDocumentBuilder, and reused for every stream this instance parses.
	 */
	private DocumentBuilder builder;
	/**
	 * Supplies the underlying node for every table, view, column, key, constraint, index and
	 * sequence wrapper this parser creates.
	 */
	private Graph graph;
	
	public DOMSchemaParser(Graph graph) {
		this.graph = graph;
	}

	/**
	 * Builds a DOM with the cached builder and hands it to the Document overload; parser, SAX and
	 * I/O failures propagate to the caller unchanged.
	 */
	public void parse(InputStream istrm, AnalyzerContext context) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilder builder = getDocumentBuilder();
		Document dom = builder.parse(istrm);
		parse(dom, context);
	}
	/**
	 * Only a root whose qualified node name is table-definition is processed, so any other root,
	 * including a prefixed one, yields no actions. getElementsByTagNameNS searches all descendants
	 * and matches namespace plus local name, so elements are found at any depth but only in the db
	 * namespace URN used throughout.
	 */
	public void parse(final Document dom, AnalyzerContext context) throws SAXException, IOException {
		Element root = dom.getDocumentElement();
		if (root.getNodeName().equals("table-definition")) {
			// Table creation runs first, so later sections find tables already flagged as defined
			// and holding their columns.
			NodeList tableNodes = root.getElementsByTagNameNS("urn:soa-com:db", "create_table");
			for (int i = 0; i < tableNodes.getLength(); i++) {
				Element tableElement = (Element) tableNodes.item(i);
				Action action = parseCreateTable(tableElement, context);
				if (action != null) {
					context.addAction(action);
				}
			}

			NodeList viewNodes = root.getElementsByTagNameNS("urn:soa-com:db", "create_view");
			for (int i = 0; i < viewNodes.getLength(); i++) {
				Element viewElement = (Element) viewNodes.item(i);
				Action action = parseCreateView(viewElement, context);
				if (action != null) {
					context.addAction(action);
				}
			}
			
			// alter_view goes through the same code as create_view: an existing view is cleared
			// and refilled, and the recorded action is a CreateView.
			NodeList alterViewNodes = root.getElementsByTagNameNS("urn:soa-com:db", "alter_view");
			for (int i = 0; i < alterViewNodes.getLength(); i++) {
				Element viewElement = (Element) alterViewNodes.item(i);
				Action action = parseCreateView(viewElement, context);
				if (action != null) {
					context.addAction(action);
				}
			}

			NodeList addColumns = root.getElementsByTagNameNS("urn:soa-com:db", "addcolumn");
			for (int i = 0; i < addColumns.getLength(); i++) {
				Element addColumn = (Element) addColumns.item(i);
				Action action = parseAddColumn(addColumn, context);
				if (action != null) {
					context.addAction(action);
				}
			}

			NodeList alterColumns = root.getElementsByTagNameNS("urn:soa-com:db", "altercolumn");
			for (int i = 0; i < alterColumns.getLength(); i++) {
				Element addColumn = (Element) alterColumns.item(i);
				Action action = parseAlterColumn(addColumn, context);
				if (action != null) {
					context.addAction(action);
				}
			}
			
			// Primary-key drops are handled before adds, so a document that drops and re-adds a
			// key ends with the new key set.
			NodeList dropPrimaryKeys = root.getElementsByTagNameNS("urn:soa-com:db", "dropPrimaryKey");
			for (int i = 0; i < dropPrimaryKeys.getLength(); i++) {
				Element dropPrimaryKey = (Element) dropPrimaryKeys.item(i);
				Action action = parseDropPrimaryKey(dropPrimaryKey, context);
				if (action != null) {
					context.addAction(action);
				}
			}

			NodeList addPrimaryKeys = root.getElementsByTagNameNS("urn:soa-com:db", "addPrimaryKey");
			for (int i = 0; i < addPrimaryKeys.getLength(); i++) {
				Element addPrimaryKey = (Element) addPrimaryKeys.item(i);
				Action action = parseAddPrimaryKey(addPrimaryKey, context);
				if (action != null) {
					context.addAction(action);
				}
			}
			
			// Foreign-key drops also precede adds, so a constraint dropped and re-added under one
			// name ends up present.
			NodeList dropForeignKeys = root.getElementsByTagNameNS("urn:soa-com:db", "dropForeignConstraint");
			for (int i = 0; i < dropForeignKeys.getLength(); i++) {
				Element dropForeignKey = (Element) dropForeignKeys.item(i);
				Action action = parseDropForeignKey(dropForeignKey, context);
				context.addAction(action);
			}
			
			NodeList addForeignKeys = root.getElementsByTagNameNS("urn:soa-com:db", "addForeignConstraint");
			for (int i = 0; i < addForeignKeys.getLength(); i++) {
				Element addForeignKey = (Element) addForeignKeys.item(i);
				Action action = parseAddForeignKey(addForeignKey, context);
				if (action != null) {
					context.addAction(action);
				}
			}
			
			// Index sections run in the order create, drop, recreate; a document that creates and
			// drops the same index leaves it removed.
			NodeList createIndexes = root.getElementsByTagNameNS("urn:soa-com:db", "createindex");
			for (int i = 0; i < createIndexes.getLength(); i++) {
				Element createIndex = (Element) createIndexes.item(i);
				Action action = parseCreateIndex(createIndex, context);
				if (action != null) {
					context.addAction(action);
				}
			}

			NodeList dropIndexes = root.getElementsByTagNameNS("urn:soa-com:db", "dropindex");
			for (int i = 0; i < dropIndexes.getLength(); i++) {
				Element dropIndex = (Element) dropIndexes.item(i);
				Action action = parseDropIndex(dropIndex, context);
				if (action != null) {
					context.addAction(action);
				}
			}

			NodeList recreateIndexes = root.getElementsByTagNameNS("urn:soa-com:db", "recreateindex");
			for (int i = 0; i < recreateIndexes.getLength(); i++) {
				Element recreateIndex = (Element) recreateIndexes.item(i);
				Action action = parseRecreateIndex(recreateIndex, context);
				if (action != null) {
					context.addAction(action);
				}
			}
		}
	}
	/**
	 * Finds or creates a table without flagging it as defined. It is used where a document only
	 * references a table, such as an alter or a foreign-key target, so a later create_table can
	 * still define it.
	 */
	protected TableNode getTable(String name, AnalyzerContext context) {
		return createTable(name, context, false);
	}
	protected TableNode createTable(String name, AnalyzerContext context) {
		return createTable(name, context, true);
	}
	/**
	 * Returns the context's table of that name, first creating and registering one stamped with
	 * the current resource version when none exists. With defined true, even an existing table is
	 * restamped to the current version and flagged defined; with false, an existing table is
	 * returned untouched.
	 */
	protected TableNode createTable(String name, AnalyzerContext context, boolean defined) {
		TableNode table = context.getTable(name);
		if (table == null) {
			table = new TableNode(graph.createNode());
			table.setName(name);
			table.setVersion(context.getCurrentResourceVersion());
			context.addTable(table);
		}
		if (defined) {
			table.setVersion(context.getCurrentResourceVersion());
			table.setDefined(true);
		}
		return table;
	}

	protected Action parseCreateTable(Element element, AnalyzerContext context) {
		String name = element.getAttribute("tableName");
		TableNode table = createTable(name, context);
		
		Version current = table.getVersion();
		if (current == null || context.getCurrentResourceVersion().compareTo(current) > 0) {
			table.setVersion(context.getCurrentResourceVersion());
		}
		// When the element holds any table children, the table is cleared before columns and keys
		// are read again, so re-creating a table replaces its earlier content instead of merging.
		// With no table children, the existing content stays.
		NodeList tableNodes = element.getElementsByTagNameNS("urn:soa-com:db", "table");
		if (tableNodes != null && tableNodes.getLength() > 0) {
			table.clear();
		}
		for (int i = 0; i < tableNodes.getLength(); i++) {
			Element tableNode = (Element) tableNodes.item(i);
			
			// parseColumns returns only columns new to this table; columns already present are
			// updated in place, so only the new ones are appended here.
			List<ColumnNode> columns = parseColumns(tableNode, table, context);
			if (columns != null && !columns.isEmpty()) {
				for (ColumnNode column : columns) {
					table.addColumn(column);
				}
			}
	
			// These are key elements nested inside each table child.
			NodeList keyNodes = tableNode.getElementsByTagNameNS("urn:soa-com:db", "primaryConstraint");
			for (int k = 0; k < keyNodes.getLength(); k++) {
				PrimaryKeyNode primaryKey = parsePrimaryKey((Element) keyNodes.item(k), table);
				if (primaryKey != null) {
					table.setPrimaryKey(primaryKey);
				}
			}
		}
		// This search spans the whole create_table element, including the keys nested in table
		// children handled above; the last key parsed is the one left on the table.
		NodeList keyNodes = element.getElementsByTagNameNS("urn:soa-com:db", "primaryConstraint");
		for (int i = 0; i < keyNodes.getLength(); i++) {
			PrimaryKeyNode primaryKey = parsePrimaryKey((Element) keyNodes.item(i), table);
			if (primaryKey != null) {
				table.setPrimaryKey(primaryKey);
			}
		}

		// Each uniqueConstraint element is turned into a new node and added.
		NodeList constraintNodes = element.getElementsByTagNameNS("urn:soa-com:db", "uniqueConstraint");
		for (int i = 0; i < constraintNodes.getLength(); i++) {
			UniqueConstraintNode uniqueConstraint = parseUniqueConstraint((Element) constraintNodes.item(i), table);
			if (uniqueConstraint != null) {
				table.addUniqueConstraint(uniqueConstraint);
			}
		}

		// parseIndex may hand back the table's existing node of the same name, already updated in
		// place, so the name check keeps it from being added twice.
		NodeList indexNodes = element.getElementsByTagNameNS("urn:soa-com:db", "index");
		for(int i = 0; i < indexNodes.getLength(); i++) {
			IndexNode index = parseIndex((Element) indexNodes.item(i), table);
			if (index != null && table.getIndex(index.getName()) == null) {
				table.addIndex(index);
			}
		}
		
		// A foreign key whose name already exists on the table replaces the old one, so the latest
		// definition wins.
		NodeList foreignNodes = element.getElementsByTagNameNS("urn:soa-com:db", "foreignConstraint");
		for (int i = 0; i < foreignNodes.getLength(); i++) {
			ForeignKeyNode foreignKey = parseForeignKey((Element) foreignNodes.item(i), table, context);
			if (foreignKey != null) {
				if (table.getForeignKey(foreignKey.getName()) != null) {
					table.removeForeignKey(foreignKey.getName());
				}
				table.addForeignKey(foreignKey);
			}
		}
		
		// Each sequence element yields a node passed to setSequence, in document order.
		NodeList sequenceNodes = element.getElementsByTagNameNS("urn:soa-com:db", "sequence");
		for (int i=0; i<sequenceNodes.getLength(); i++) {
			SequenceNode sequence = parseSequence((Element) sequenceNodes.item(i), table);
			if (sequence != null) {
				table.setSequence(sequence);
			}
		}
		
		// The action carries the table's version after the steps above, which createTable set to
		// the current resource version.
		Action.CreateTable result = new Action.CreateTable();
		result.setTable(table);
		result.setVersion(table.getVersion());
		return result;
	}
	/**
	 * Views are keyed by the trimmed viewName, so a blank name looks up and registers a view under
	 * null. setVersion is called only when the view is first created. The action therefore reports
	 * the view's stored version, not necessarily the current resource version.
	 */
	protected Action parseCreateView(Element element, AnalyzerContext context) {
		String name = StringUtils.trimToNull(element.getAttribute("viewName"));
		
		ViewNode view = context.getView(name);
		if (view == null) {
			view = new ViewNode(graph.createNode());
			view.setName(name);
			view.setVersion(context.getCurrentResourceVersion());
			context.addView(view);
		} else {
			view.clear();
		}
		// Each columnName becomes a fresh column node stamped with the current version; these
		// columns are not resolved against any table.
		NodeList columnNodes = element.getElementsByTagNameNS("urn:soa-com:db", "columnName");
		for (int i=0; i<columnNodes.getLength();  i++) {
			Element columnElement = (Element) columnNodes.item(i);
			ColumnNode column = new ColumnNode(graph.createNode());
			column.setName(StringUtils.trimToNull(columnElement.getTextContent()));
			column.setVersion(context.getCurrentResourceVersion());
			view.addColumn(column);
		}
		// Only CharacterData children with non-blank text are used; text, CDATA and comment nodes
		// all qualify. Each such chunk is passed to setDefinition in document order.
		NodeList definitionNodes = element.getElementsByTagNameNS("urn:soa-com:db", "sqlStatement");
		if (definitionNodes != null) {
			for (int i=0; i<definitionNodes.getLength(); i++) {
				Element definitionElement = (Element)definitionNodes.item(i);
				NodeList children = definitionElement.getChildNodes();
				for (int j=0; j<children.getLength(); j++) {
					if (children.item(j) instanceof CharacterData && StringUtils.isNotBlank(((CharacterData)children.item(j)).getData())) {
						view.setDefinition(((CharacterData)children.item(j)).getData());
					}
				}
			}
		}
		
		Action.CreateView result = new Action.CreateView();
		result.setView(view);
		result.setVersion(view.getVersion());
		return result;
	}

	/**
	 * Matches column elements by trimmed text against the table. A new column gets all its
	 * attributes and is returned for the caller to add. An existing column is updated in place,
	 * and not returned, only when its version is null or older than the current one. Example: a
	 * column stamped 1.0.0 read again under 1.1.0 is updated and restamped; read again under 1.0.0
	 * it is left as is.
	 */
	protected List<ColumnNode> parseColumns(Element element, TableNode table, AnalyzerContext context) {
		List<ColumnNode> result = new ArrayList<ColumnNode>();
		NodeList columnNodes = element.getElementsByTagNameNS("urn:soa-com:db", "column");
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Element columnElement = (Element) columnNodes.item(i);
			String name = StringUtils.trimToNull(columnElement.getTextContent());
			ColumnNode column = table.getColumn(name);
			if (column == null) {
				column = new ColumnNode(graph.createNode());
				column.setName(name);
				updateColumnAttributes(columnElement, column, context);
				result.add(column);
			} else {
				Version current = column.getVersion();
				if (current == null || current.compareTo(context.getCurrentResourceVersion()) < 0) {
					updateColumnAttributes(columnElement, column, context);
				}
			}
		}
		return result;
	}
	/**
	 * Applies only attributes that are present and non-blank, so absent ones keep earlier values.
	 * A null context skips version stamping, as parseIndex does for index columns. A non-numeric
	 * length, precision or scale throws NumberFormatException out of the whole parse.
	 * Boolean.parseBoolean makes any nullable value other than true, in any case, false.
	 */
	protected void updateColumnAttributes(Element columnElement, ColumnNode column, AnalyzerContext context) {
		if (context != null) {
			column.setVersion(context.getCurrentResourceVersion());
		}
		String type = StringUtils.trimToNull(columnElement.getAttribute("type"));
		if (type != null ) {
			column.setType(type);
		}
		String length = StringUtils.trimToNull(columnElement.getAttribute("length"));
		if (length != null) {
			column.setLength(Integer.parseInt(length));
		}
		String unit = StringUtils.trimToNull(columnElement.getAttribute("unit"));
		if (unit != null) {
			column.setUnit(unit);
		}
		String defaultValue = StringUtils.trimToNull(columnElement.getAttribute("default"));
		if (defaultValue != null) {
			column.setDefault(defaultValue);
		}
		String precision = StringUtils.trimToNull(columnElement.getAttribute("precision"));
		if (precision != null) {
			column.setPrecision(Integer.parseInt(precision));
		}
		String scale = StringUtils.trimToNull(columnElement.getAttribute("scale"));
		if (scale != null) {
			column.setScale(Integer.parseInt(scale));
		}
		String nullable = StringUtils.trimToNull(columnElement.getAttribute("nullable"));
		if (nullable != null) {
			column.setNullable(Boolean.parseBoolean(nullable));
		}
	}
	/**
	 * Returns a new key node on every call. Blank names and columns the table does not know are
	 * skipped, so a key can end up with no columns.
	 */
	protected PrimaryKeyNode parsePrimaryKey(Element element, TableNode table) {
		PrimaryKeyNode result = new PrimaryKeyNode(graph.createNode());
		result.setName(StringUtils.trimToNull(element.getAttribute("constraintName")));
		NodeList columnNodes = element.getElementsByTagNameNS("urn:soa-com:db", "columnName");
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Element columnElement = (Element) columnNodes.item(i);
			String name = StringUtils.trimToNull(columnElement.getTextContent());
			if (name != null) {
				ColumnNode column = table.getColumn(name);
				if (column != null) {
					result.addColumn(column);
				}
			}
		}
		return result;
	}
	/**
	 * Only the sequenceName attribute is read into the new node.
	 */
	protected SequenceNode parseSequence(Element element, TableNode table) {
		SequenceNode result = new SequenceNode(graph.createNode());
		result.setName(StringUtils.trimToNull(element.getAttribute("sequenceName")));
		return result;
	}
	/**
	 * Resolves columns the same way as parsePrimaryKey: blank or unknown names are skipped.
	 */
	protected UniqueConstraintNode parseUniqueConstraint(Element element, TableNode table) {
		UniqueConstraintNode result = new UniqueConstraintNode(graph.createNode());
		result.setName(StringUtils.trimToNull(element.getAttribute("constraintName")));
		NodeList columnNodes = element.getElementsByTagNameNS("urn:soa-com:db", "columnName");
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Element columnElement = (Element) columnNodes.item(i);
			String name = StringUtils.trimToNull(columnElement.getTextContent());
			if (name != null) {
				ColumnNode column = table.getColumn(name);
				if (column != null) {
					result.addColumn(column);
				}
			}
		}
		return result;
	}
	/**
	 * Reuses the table's existing index of that name and updates it in place; otherwise builds a
	 * new one. Columns are found or created within the index itself, not the table, so index
	 * columns are separate nodes from table columns. They get attributes through a null context
	 * and so carry no version. The order attribute is stored per column name on the index.
	 */
	protected IndexNode parseIndex(Element element, TableNode table) {
		String name = StringUtils.trimToNull(element.getAttribute("indexName"));
		IndexNode result = table.getIndex(name);
		if (result == null) {
			result = new IndexNode(graph.createNode());
			result.setName(name);
		}
		String unique = StringUtils.trimToNull(element.getAttribute("unique"));
		if (unique != null) {
			result.setUnique(Boolean.parseBoolean(unique));
		}
		NodeList columnNodes = element.getElementsByTagNameNS("urn:soa-com:db", "indexColumn");
		for (int i = 0; i < columnNodes.getLength(); i++) {
			Element columnElement = (Element) columnNodes.item(i);
			String columnName = StringUtils.trimToNull(columnElement.getTextContent());
			if (columnName != null) {
				ColumnNode column = result.getColumn(columnName);
				if (column == null) {
					column = new ColumnNode(graph.createNode());
					column.setName(columnName);
					result.addColumn(column);
				}
				String order = StringUtils.trimToNull(columnElement.getAttribute("order"));
				if (order != null ) {
					result.setOrder(columnName, order);
				}
				updateColumnAttributes(columnElement, column, null);
			}
		}
		return result;
	}
	/**
	 * Builds a new key node stamped with the current version. Only the first refTable and first
	 * refColumn elements are read. The target table comes from getTable, so naming a table not yet
	 * created registers an undefined placeholder. Referenced columns missing from that table are
	 * created on it. Local columnName entries must already exist on the table; unknown ones are
	 * logged and skipped.
	 */
	protected ForeignKeyNode parseForeignKey(Element element, final TableNode table, AnalyzerContext context) {
		ForeignKeyNode result = new ForeignKeyNode(graph.createNode());
		result.setName(StringUtils.trimToNull(element.getAttribute("constraintName")));
		result.setVersion(context.getCurrentResourceVersion());
		String onDeleteCascade = StringUtils.trimToNull(element.getAttribute("onDeleteCascade"));
		if (onDeleteCascade != null) {
			result.setOnDeleteCascade(Boolean.parseBoolean(onDeleteCascade));
		}
		NodeList foreignTableNodes = element.getElementsByTagNameNS("urn:soa-com:db", "refTable");
		if (foreignTableNodes.getLength() > 0) {
			Element tableElement = (Element) foreignTableNodes.item(0);
			String name = StringUtils.trimToNull(tableElement.getTextContent());
			if (name != null) {
				TableNode foreignTable = getTable(name, context);
				result.setForeignTable(foreignTable);
			}
		}
		if (result.getForeignTable() != null) {
			NodeList columnNameNodes = element.getElementsByTagNameNS("urn:soa-com:db", "refColumn");
			if (columnNameNodes.getLength() > 0) {
				Element columnElement = (Element) columnNameNodes.item(0);
				String name = StringUtils.trimToNull(columnElement.getTextContent());
				if (name != null) {
					// Commons-lang split drops empty tokens, and each part is trimmed before
					// lookup. Example: "id, code" splits into "id" and " code", which resolve as
					// id and code; "a,,b" gives just a and b.
					String[] names = StringUtils.split(name, ",");
					for (String col : names) {
						ColumnNode column = result.getForeignTable().getColumn(col.trim());
						if (column == null) {
							column = new ColumnNode(graph.createNode());
							column.setName(col.trim());
							result.getForeignTable().addColumn(column);
						}
						result.addForeignColumn(column);
					}
				}
			}
		}
		NodeList columnNameNodes = element.getElementsByTagNameNS("urn:soa-com:db", "columnName");
		if (columnNameNodes.getLength() > 0) {
			Element columnElement = (Element) columnNameNodes.item(0);
			String name = StringUtils.trimToNull(columnElement.getTextContent());
			if (name != null) {
				String[] names = StringUtils.split(name, ",");
				for (String col : names) {
					ColumnNode column = table.getColumn(col.trim());
					if (column != null) {
						result.addColumn(column);
					} else {
						log("No column found in table ["+table.getName()+"] column ["+col+"]");
					}
				}
			}
		}
		return result;
	}
	/**
	 * The element names its table in tableName and the column in its text. The table is fetched
	 * without being defined. A new column first takes the raw type attribute, which
	 * updateColumnAttributes then overrides with the trimmed value when non-blank. An existing
	 * column is updated regardless of its version, unlike in parseColumns. Returns null when
	 * tableName or the column text is blank.
	 */
	protected ColumnNode parseColumn(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			String columnName = StringUtils.trimToNull(element.getTextContent());
			if (columnName != null) {
				ColumnNode column = table.getColumn(columnName);
				if (column == null) {
					column = new ColumnNode(graph.createNode());
					column.setName(columnName);
					column.setVersion(context.getCurrentResourceVersion());
					column.setType(element.getAttribute("type"));
					updateColumnAttributes(element, column, context);
					table.addColumn(column);
				} else {
					updateColumnAttributes(element, column, context);
				}
				return column;
			}
		}
		return null;
	}
	/**
	 * Returns null when parseColumn finds no table or column name, and parse then records nothing.
	 */
	protected Action parseAddColumn(Element element, AnalyzerContext context) {
		ColumnNode column = parseColumn(element, context);
		if (column != null) {
			Action.AddColumn result = new Action.AddColumn();
			result.setColumn(column);
			result.setVersion(context.getCurrentResourceVersion());
			return result;
		}
		return null;
	}
	/**
	 * Same as parseAddColumn apart from the action type recorded.
	 */
	protected Action parseAlterColumn(Element element, AnalyzerContext context) {
		ColumnNode column = parseColumn(element, context);
		if (column != null) {
			Action.AlterColumn result = new Action.AlterColumn();
			result.setColumn(column);
			result.setVersion(context.getCurrentResourceVersion());
			return result;
		}
		return null;
	}
	/**
	 * Requires a tableName, then replaces any foreign key of the same name on that table, as
	 * create_table does.
	 */
	protected Action parseAddForeignKey(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			ForeignKeyNode fk = parseForeignKey(element, table, context);
			if (fk != null) {
				if (table.getForeignKey(fk.getName()) != null) {
					table.removeForeignKey(fk.getName());
				}
				table.addForeignKey(fk);
				return new Action.AddForeignKey(fk);
			}
		}
		return null;
	}

	/**
	 * The element itself holds the columnName children. setPrimaryKey replaces any key the table
	 * already had.
	 */
	protected Action parseAddPrimaryKey(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			PrimaryKeyNode pk = parsePrimaryKey(element, table);
			if (pk != null) {
				table.setPrimaryKey(pk);
				return new Action.AddPrimaryKey(pk);
			}
		}
		return null;
	}

	/**
	 * Parses the full foreign-key description to get its name, then removes by that name. The
	 * action carries the freshly parsed node, not the removed one. Parsing can register
	 * placeholder tables and columns for refTable and refColumn as a side effect.
	 */
	protected Action parseDropForeignKey(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			ForeignKeyNode fk = parseForeignKey(element, table, context);
			if (fk != null) {
				table.removeForeignKey(fk.getName());
				return new Action.DropForeignKey(fk);
			}
		}
		return null;
	}
	
	/**
	 * Returns null when the table has no primary key, so dropping a missing key records nothing;
	 * otherwise the action carries the removed key.
	 */
	protected Action parseDropPrimaryKey(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			if (table != null) {
				PrimaryKeyNode key = table.getPrimaryKey();
				if (key != null) {
					table.removePrimaryKey();
					return new Action.DropPrimaryKey(key);
				}
			}
		}
		return null;
	}
	
	/**
	 * Dropping an index the table does not have records nothing; otherwise the action carries the
	 * removed node.
	 */
	protected Action parseDropIndex(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			String name = StringUtils.trimToNull(element.getAttribute("indexName"));
			IndexNode index = table.getIndex(name);
			if (index != null) {
				table.removeIndex(name);
				return new Action.DropIndex(index);
			}
		}
		return null;
	}

	/**
	 * If the table already has an index of that name, parseIndex updates that node in place, and
	 * it is then passed to addIndex.
	 */
	protected Action parseCreateIndex(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			IndexNode index = parseIndex(element, table);
			if (index != null) {
				table.addIndex(index);
				return new Action.CreateIndex(index);
			}
		}
		return null;
	}

	/**
	 * The old index is removed first so parseIndex cannot find and reuse it. The recreated index
	 * therefore holds only the columns and settings listed in this element.
	 */
	protected Action parseRecreateIndex(Element element, AnalyzerContext context) {
		String tableName = StringUtils.trimToNull(element.getAttribute("tableName"));
		if (tableName != null) {
			TableNode table = getTable(tableName, context);
			table.removeIndex(StringUtils.trimToNull(element.getAttribute("indexName")));
			IndexNode index = parseIndex(element, table);
			if (index != null) {
				table.addIndex(index);
				return new Action.RecreateIndex(index);
			}
		}
		return null;
	}

	/**
	 * Built once and cached on first call. Validation is off, so documents are not checked against
	 * their schemas.
	 */
	protected DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
		if (builder == null) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			// Without namespace awareness, elements carry no namespace URI, so none of the
			// getElementsByTagNameNS lookups in parse would match.
			factory.setNamespaceAware(true);
			// do not resolve external entities from parsed documents
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references stay in the tree as reference nodes instead of being replaced by
			// their content.
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			// Resolves schema references through mappings found on the classpath of this class's
			// loader.
			builder.setEntityResolver(new PluggableSchemaResolver(getClass().getClassLoader()));
		}
		return builder;
	}
	/**
	 * Replaces the cached builder. An injected builder must be namespace aware for the lookups in
	 * parse to match anything.
	 */
	public void setDocumentBuilder(DocumentBuilder builder) {
		this.builder = builder;
	}
	/**
	 * Messages go to standard output.
	 */
	protected void log(String message) {
		System.out.println(message);
	}
}
