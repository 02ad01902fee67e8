/*
 * Builds the schema's DOM elements from the nodes of a table: columns, primary key, unique
 * constraints, foreign keys, indexes and sequences. Each create method makes a new element in
 * namespace NS of the given document and returns it without attaching it, so the caller places it.
 * The shared helpers leave out any attribute whose value is null and any text that is null. Column
 * lists take two forms: one COLUMN_NAME child per column, or in a foreign key a single
 * comma-joined COLUMN_NAME text.
 */
package com.ixroza.ant.osgi.analyzer.db;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the schema elements of the nodes of a table, as DOMSchemaParser reads them.
 */
public class DOMManipulator implements SchemaConstants {

  private Document dom;

  public DOMManipulator(Document dom) {
    this.dom = dom;
  }

  /**
   * Each property of the column becomes an attribute in its toString() form, and a null property
   * is simply absent, so a reader must treat a missing attribute as unset.
   */
  public Element createColumn(ColumnNode column) {
    Element result = createElement(COLUMN, column.getName());
    setAttribute(result, TYPE, column.getType());
    setAttribute(result, LENGTH, column.getLength());
    setAttribute(result, UNIT, column.getUnit());
    setAttribute(result, PRECISION, column.getPrecision());
    setAttribute(result, SCALE, column.getScale());
    setAttribute(result, DEFAULT, column.getDefault());
    setAttribute(result, NULLABLE, column.isNullable());
    return result;
  }

  public Element createPrimaryKey(PrimaryKeyNode primaryKey) {
    Element result = createElement(PRIMARY_KEY, null);
    setAttribute(result, PRIMARY_KEY_NAME, primaryKey.getName());
    appendColumnNames(result, primaryKey.getColumns());
    return result;
  }

  public Element createUniqueConstraint(UniqueConstraintNode uniqueConstraint) {
    Element result = createElement(UNIQUE_CONSTRAINT, null);
    setAttribute(result, UNIQUE_CONSTRAINT_NAME, uniqueConstraint.getName());
    appendColumnNames(result, uniqueConstraint.getColumns());
    return result;
  }

  /**
   * Unlike createPrimaryKey, the local and the foreign columns are each one element whose text
   * joins the names with commas, so columns a and b give "a,b"; the foreign table is written by
   * name only.
   */
  public Element createForeignKey(ForeignKeyNode foreignKey) {
    Element result = createElement(FOREIGN_KEY, null);
    setAttribute(result, FOREIGN_KEY_NAME, foreignKey.getName());
    setAttribute(result, ON_DELETE_CASCADE, foreignKey.isOnDeleteCascade());
    result.appendChild(createElement(COLUMN_NAME, join(foreignKey.getColumns())));
    result.appendChild(createElement(FOREIGN_TABLE, foreignKey.getForeignTable().getName()));
    result.appendChild(createElement(FOREIGN_COLUMN, join(foreignKey.getForeignColumns())));
    return result;
  }

  public Element createIndex(IndexNode index) {
    Element result = createElement(INDEX, null);
    setAttribute(result, INDEX_NAME, index.getName());
    setAttribute(result, UNIQUE, index.isUnique());
    ColumnNode[] columns = index.getColumns();
    // A null column array gives an index element with only its name and unique attributes.
    if (columns != null) {
      for (ColumnNode column : columns) {
        Element columnElement = createElement(INDEX_COLUMN, column.getName());
        // The order is looked up by column name; when it is null the INDEX_COLUMN gets no ORDER
        // attribute.
        setAttribute(columnElement, ORDER, index.getOrder(column.getName()));
        result.appendChild(columnElement);
      }
    }
    return result;
  }

  public Element createSequence(SequenceNode sequence) {
    Element result = createElement(SEQUENCE, null);
    setAttribute(result, SEQUENCE_NAME, sequence.getName());
    return result;
  }

  protected Element createElement(String name, String text) {
    Element result = dom.createElementNS(NS, name);
    if (text != null) {
      result.setTextContent(text);
    }
    return result;
  }

  protected void setAttribute(Element element, String name, Object value) {
    if (value != null) {
      element.setAttribute(name, value.toString());
    }
  }

  protected void appendColumnNames(Element element, ColumnNode[] columns) {
    if (columns != null) {
      for (ColumnNode column : columns) {
        element.appendChild(createElement(COLUMN_NAME, column.getName()));
      }
    }
  }

  protected String join(ColumnNode[] columns) {
    // A null array is treated as empty, so the joined text holds no names.
    String[] names = new String[columns == null ? 0 : columns.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = columns[i].getName();
    }
    return StringUtils.join(names, ",");
  }
}
