/*
 * Compares two parsed schema contexts and lists the actions that bring the target up to the
 * source. Tables missing from the target are created, missing columns are added, changed columns
 * are altered, and foreign keys and indexes not found by name are added. It looks only from the
 * source side, so tables, columns, keys or indexes found only in the target produce no action.
 */
package com.ixroza.ant.osgi.analyzer.db;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;

public class SchemaDiff  {

  /**
   * Result order follows the iteration order of from.getTables(). Within one table, column actions
   * come first, then foreign keys, then indexes.
   */
  public List<Action> diff(AnalyzerContext from, AnalyzerContext to) throws ParserConfigurationException {
    List<Action> result = new ArrayList<Action>();
    
    for (TableNode fromTable : from.getTables()) {
      TableNode toTable = to.getTable(fromTable.getName());
      if (toTable == null) {
        result.add(new Action.CreateTable(fromTable));
      } else {
        ColumnNode[] columns = fromTable.getColumns();
        if (columns != null) {
          for (ColumnNode fromColumn : columns) {
            // new column iff it isn't defined in the target table
            if (toTable.getColumn(fromColumn.getName()) == null) {
              result.add(new Action.AddColumn(fromColumn));
            } else {
              ColumnNode toColumn = toTable.getColumn(fromColumn.getName());
              Action action = compareColumns(fromColumn, toColumn);
              if (action !=  null) {
                result.add(action);
              }
            }
          }
        }
        
        // add foreign keys missing from the target table
        ForeignKeyNode[] fks = fromTable.getForeignKeys();
        if (fks != null) {
          for (ForeignKeyNode fk : fks) {
            // new foreign key iff it doesn't exist in the target set already
            if (toTable.getForeignKey(fk.getName()) == null) {
              result.add(new Action.AddForeignKey(fk));
            }
          }
        }
        
        IndexNode[] indexes = fromTable.getIndexes();
        if (indexes != null) {
          for (IndexNode index : indexes) {
            if (toTable.getIndex(index.getName()) == null) {
              result.add(new Action.CreateIndex(index));
            }
          }
        }
        
      }
    }
    
    return result;
  }
  
  
  /**
   * Returns an AlterColumn for the source column at the first of type, length, precision, default
   * or unit that differs, and null when all five match. No other attribute is compared.
   */
  protected Action compareColumns(ColumnNode fromColumn, ColumnNode toColumn) {
    
    if (!StringUtils.equals(fromColumn.getType(), toColumn.getType())) {
      return new Action.AlterColumn(fromColumn);
    }
    if (compare(fromColumn.getLength(), toColumn.getLength()) != 0) {
      return new Action.AlterColumn(fromColumn);
    }
    if (compare(fromColumn.getPrecision(), toColumn.getPrecision()) != 0) {
      return new Action.AlterColumn(fromColumn);
    }
    if (!StringUtils.equals(fromColumn.getDefault(), toColumn.getDefault())) {
      return new Action.AlterColumn(fromColumn);
    }
    if (!StringUtils.equals(fromColumn.getUnit(), toColumn.getUnit())) {
      return new Action.AlterColumn(fromColumn);
    }
    // default to null since this is the same.
    return null;
  }
  
  /**
   * Null sorts before non-null and two nulls are equal. Callers here only test for zero; for
   * example, compare(null, 10) is -1 and compare(12, 10) is 2.
   */
  protected int compare(Integer int1, Integer int2) {
    if (int1 == null && int2 != null) {
      return -1;
    }
    if (int1 != null && int2 == null) {
      return 1;
    }
    if (int1 == null && int2 == null) {
      return 0;
    }
    return int1 - int2;
  }
  
  
}
