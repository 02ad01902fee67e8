/*
 * Declares a class in this package that has no members.
 */
package com.ixroza.ant.osgi.analyzer.db;

public class JDBCSchemaParser {

}
