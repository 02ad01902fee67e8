/*
 * Builds an XML DOM of database definitions from an AnalyzerContext, under a root table-definition
 * element in the urn:soa-com:db namespace. generate drives the walk: it orders the tables through
 * getSortedTables and turns each into a create_table element via generateCreateTable and
 * generateTable. It then adds a create_view element per view, and finally handles the create-table
 * and create-view actions. DOMManipulator builds the elements for columns, keys, constraints,
 * indexes and sequences. The DocumentBuilder is created lazily and kept in a field, so one writer
 * reuses it across calls unless setDocumentBuilder supplies another.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.NodeAccess;
import com.ixroza.ant.graph.traversals.TopologicalSort;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.springframework.beans.factory.xml.PluggableSchemaResolver;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMSchemaWriter {

  /**
   * Used only for newDocument; null until getDocumentBuilder creates one or setDocumentBuilder
   * supplies it.
   */
  private DocumentBuilder builder;

  /**
   * Optional location hint; when non-null it is paired with the namespace in the root's
   * xsi:schemaLocation attribute.
   */
  private String schemaLocation;

  /**
   * Process an AnalyzerContext object to produce the XML DOM doucument of the
   * table-definitions. The following rules are applied:
   *  1. Tables are emitted in the order of their dependencies, so that
   *     referenced tables are emitted first.
   *  2. Uniqueness constraints are emitted just after the defintion of the 
   *     table they belong to.
   *  3. Foreign key definitions are emitted just after the definition of the 
   *     table they belong to.
   *  4. Indexes are emitted just after the definiton of the table they 
   *     belong to.
   *  5. Views are emitted in the order they appear.
   *  6. Requested actions creating tables or views are emitted afterwards,
   *     in the order they appear.
   */
  public Document generate(AnalyzerContext context)
    throws ParserConfigurationException
  {
    Document dom =  getDocumentBuilder().newDocument();
    // The root is built detached and is attached to the document only at the end, after all its
    // children are appended.
    Node root = dom.createElementNS("urn:soa-com:db","table-definition");
    // xsi:schemaLocation holds namespace and location pairs separated by whitespace, so a location
    // of db.xsd gives the value "urn:soa-com:db db.xsd".
    if (schemaLocation != null) {
      ((Element)root).setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
           "xsi:schemaLocation",
           "urn:soa-com:db" + " " + schemaLocation);
    }

    // Process tables in the order of there dependencies

    for (TableNode table : getSortedTables(context) ) {
      // Tables whose isDefined() is false produce no element; the same check is applied to
      // CreateTable actions below.
      if (table.isDefined()) {
        Element createTableElement = generateCreateTable( table,dom);
        root.appendChild(createTableElement);
      }
    }
    
    // Generate the views
    
    for (ViewNode view : context.getViews()) {
      Element createViewElement = generateCreateView( view,dom);
      root.appendChild(createViewElement);
    }
    
    // Process all the requested actions in order in which they appear
    
    for (Action action : context.getActions()) {
      // Only CreateTable and CreateView actions add elements, and nothing removes duplicates, so a
      // table or view already emitted above is emitted again if an action names it.
      if (action instanceof Action.CreateTable) {
        if (((Action.CreateTable)action).getTable().isDefined()) {
          Element createTableElement = generateCreateTable(
             ((Action.CreateTable)action).getTable() ,dom);
          root.appendChild(createTableElement);
        }
      } else if (action instanceof Action.CreateView) {
        Element createViewElement = generateCreateView(
           ((Action.CreateView)action).getView() ,dom);
        root.appendChild(createViewElement);     
      } else if (action instanceof Action.AddColumn) {
        
      } else if (action instanceof Action.AlterColumn) {
        
      } else if (action instanceof Action.CreateIndex) {
        
      } else if (action instanceof Action.AddForeignKey) {
        
      } else if (action instanceof Action.DropForeignKey) {
        
      }
    }
    
    dom.appendChild(root);
    return dom;
  }

  /**
   * Sort the tables in such a way that their dependents are first.
   */
  protected List<TableNode> getSortedTables(AnalyzerContext context) 
  {
    List<NodeAccess> tables = new ArrayList<NodeAccess>();
    for (TableNode table : context.getTables() ) {
      tables.add(table);
    }
    // The graph edges run from a table to the target table of each of its foreign keys;
    // TopologicalSort decides how the result is ordered against those edges.
    TopologicalSort sorter = new TopologicalSort() {
      protected List<NodeAccess> getAdjacent(NodeAccess node) {
        // The node is re-wrapped as a TableNode to reach its foreign keys; a null array from
        // getForeignKeys is passed on as null adjacency.
        TableNode table = new TableNode(node.getNode());
        ForeignKeyNode fks[] = table.getForeignKeys();
        if (fks != null) {
          List<NodeAccess> result = new ArrayList<NodeAccess>();
          for ( ForeignKeyNode fk : fks ) {
            result.add(fk.getForeignTable());
          }
          return result;
        } else {
          return null;
        }
      }
    };
    // A null result from sort is returned as null rather than as an empty list.
    List<NodeAccess> sorted = sorter.sort(tables);
    if (sorted != null) {
      List<TableNode> result = new ArrayList<TableNode>();
      for (NodeAccess node : sorted) {
        // Each sorted node is wrapped in a new TableNode around its underlying graph node.
        result.add( new TableNode(node.getNode()));
      }
      return result;
    } else {
      return null;
    }
  }

  protected Element generateCreateTable(TableNode table, Document dom)
  {
    Element createTableElement = 
       dom.createElementNS("urn:soa-com:db","create_table");
    generateTable(table, createTableElement, dom);
    return createTableElement;
  }
  
  /**
   * Columns and the primary key go inside the nested table element, while unique constraints,
   * foreign keys, indexes and the sequence are appended after it as siblings in create_table, in
   * that order; each null part is skipped.
   */
  protected void generateTable(TableNode table, 
    Element createTableElement,Document dom)
  {
    // One DOMManipulator per table, bound to the same document so that the elements it creates can
    // be appended here.
    DOMManipulator manipulator = new DOMManipulator(dom);
    createTableElement.setAttribute("tableName", table.getName());

    Element tableElement = dom.createElementNS("urn:soa-com:db","table");
    createTableElement.appendChild(tableElement);

    ColumnNode columns[] = table.getColumns();
    if (columns != null) {
      for (ColumnNode column : columns ) {
        Element columnElement = manipulator.createColumn(column);
        tableElement.appendChild(columnElement);
      }
    }
    PrimaryKeyNode primaryKey = table.getPrimaryKey();
    if (primaryKey != null) {
      Element keyElement = manipulator.createPrimaryKey(primaryKey);
      tableElement.appendChild(keyElement);
    }
    
    UniqueConstraintNode[] uniqueConstraints = table.getUniqueConstraints();
    if (uniqueConstraints != null) {
      for ( UniqueConstraintNode uniqueConstraint : uniqueConstraints) {
        Element uniqueConstraintElement = manipulator.createUniqueConstraint(uniqueConstraint);
        createTableElement.appendChild(uniqueConstraintElement);
      }
    }

    ForeignKeyNode[] foreignKeys = table.getForeignKeys();
    if (foreignKeys != null) {
      for ( ForeignKeyNode foreignKey : foreignKeys ) {
        Element foreignKeyElement = manipulator.createForeignKey(foreignKey);
        createTableElement.appendChild(foreignKeyElement);
      }
    }
    
    IndexNode[] indexes = table.getIndexes();
    if (indexes != null) {
      for ( IndexNode index : indexes ) {
        Element indexElement = manipulator.createIndex(index);
        createTableElement.appendChild(indexElement);
      }
    }
    
    SequenceNode sequence = table.getSequence();
    if (sequence != null ) {
      Element keyElement = manipulator.createSequence(sequence);
      createTableElement.appendChild(keyElement); 
    }
  }
  
  /**
   * Column names become text-only columnName elements; no column types are written for views.
   */
  protected Element generateCreateView(ViewNode view,Document dom ) {
    Element createViewElement = dom.createElementNS("urn:soa-com:db","create_view");

    createViewElement.setAttribute("viewName", view.getName());

    ColumnNode columns[] = view.getColumns();
    if (columns != null) {
      for (ColumnNode column : columns ) {
        Element columnElement = dom.createElementNS("urn:soa-com:db","columnName");
        columnElement.setTextContent(column.getName());
        createViewElement.appendChild(columnElement);
      }
    }
    if (view.getDefinition() != null) {
      Element definition = dom.createElementNS("urn:soa-com:db","sqlStatement");
      // A CDATA section keeps SQL characters such as < and & as written instead of escaping them.
      definition.appendChild(dom.createCDATASection(view.getDefinition()));
      createViewElement.appendChild(definition);
    }
    
    return createViewElement;
  }

  /**
   * Supplying a builder bypasses the lazy configuration in getDocumentBuilder.
   */
  public void setDocumentBuilder(DocumentBuilder builder) {
    this.builder = builder;
  }

  protected DocumentBuilder getDocumentBuilder() 
    throws ParserConfigurationException
  {
    // Created once on first use and cached in the field. Spring's resolver maps schema system IDs
    // to classpath resources, which matters only when this builder parses input; newDocument
    // parses nothing.
    if (builder == null) {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setValidating(false);
      factory.setNamespaceAware(true);
      builder = factory.newDocumentBuilder();
      builder.setEntityResolver( 
          new PluggableSchemaResolver(getClass().getClassLoader()));
    }
    return builder;
  }
  
  /**
   * Set before generate; a null value leaves out the xsi:schemaLocation attribute.
   */
  public void setSchemaLocation(String schemaLocation) {
    this.schemaLocation = schemaLocation;
  }
}
