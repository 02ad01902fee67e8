/*
 * Holds the string names for tables, columns, keys, indexes, views and sequences, plus the URN
 * string NS. As interface fields, each one is implicitly public, static and final.
 * UNIQUE_CONSTRAINT_NAME, PRIMARY_KEY_NAME and FOREIGN_KEY_NAME share the value "constraintName",
 * so that string alone does not tell which kind of constraint it names.
 */
package com.ixroza.ant.osgi.analyzer.db;

public interface SchemaConstants {

  String NS = "urn:soa-com:db";
  
  String TABLE_DEFINITION = "table-definition";
  String CREATE_TABLE = "create_table";
  String TABLE_NAME = "tableName";
  String TABLE = "table";
  String COLUMN = "column";
  String TYPE = "type";
  String LENGTH = "length";
  String UNIT = "unit";
  String DEFAULT = "default";
  String PRECISION = "precision";
  String SCALE = "scale";
  String ORDER = "order";
  
  
  String ADD_PRIMARY_KEY = "addPrimaryKey";
  String DROP_PRIMARY_KEY = "dropPrimaryKey";
 

  String UNIQUE_CONSTRAINT = "uniqueConstraint";
  String UNIQUE_CONSTRAINT_NAME = "constraintName";
  
  String PRIMARY_KEY = "primaryConstraint";
  String PRIMARY_KEY_NAME = "constraintName";
  String COLUMN_NAME = "columnName";
  
  String INDEX = "index";
  // also column, columnName
  String INDEX_NAME = "indexName";
  /**
   * The index operation names are all lower case, unlike camel-case key operation names such as
   * "addPrimaryKey".
   */
  String CREATE_INDEX = "createindex";
  String DROP_INDEX = "dropindex";
  String RECREATE_INDEX = "recreateindex";
  String UNIQUE = "unique";
  String INDEX_COLUMN = "indexColumn";
  
  String ADD_FOREIGN_KEY = "addForeignConstraint";
  String DROP_FOREIGN_KEY = "dropForeignConstraint";
  
  String FOREIGN_KEY = "foreignConstraint";
  String FOREIGN_KEY_NAME = "constraintName";
  String ON_DELETE_CASCADE = "onDeleteCascade";
 
  String FOREIGN_TABLE = "refTable";
  String FOREIGN_COLUMN = "refColumn";

  String ADD_COLUMN = "addcolumn";
  
  String NULLABLE = "nullable";
  
  String ALTER_COLUMN = "altercolumn";
  
  String ALTER_VIEW = "alter_view";
  String CREATE_VIEW = "create_view";
  String VIEW_NAME = "viewName";
  String VIEW_DEFINITION = "sqlStatement";
  
  
  String ADD_CONSTRAINT = "addconstraint";
  String DROP_CONSTRAINT = "dropconstraint";
  
  
  String SEQUENCE = "sequence";
  String SEQUENCE_NAME = "sequenceName";
}
