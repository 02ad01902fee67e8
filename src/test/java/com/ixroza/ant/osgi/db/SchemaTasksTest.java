/*
 * Exercises the tasks that read the versioned shop schema files: combining them into one document,
 * generating database DDL, and diffing two parsed states. The nested Context collects what
 * DOMSchemaParser reports. Parsing several files into one Context, in version order, gives the
 * expected state that the tests compare against. generate runs SchemaGeneratorTask for one
 * database and returns one written script, and assertInOrder checks that given fragments appear in
 * sequence within it.
 */
package com.ixroza.ant.osgi.db;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import com.ixroza.ant.graph.impl.SimpleGraph;
import com.ixroza.ant.osgi.analyzer.db.Action;
import com.ixroza.ant.osgi.analyzer.db.AnalyzerContext;
import com.ixroza.ant.osgi.analyzer.db.CombineSchemasTask;
import com.ixroza.ant.osgi.analyzer.db.DOMSchemaParser;
import com.ixroza.ant.osgi.analyzer.db.SchemaDiff;
import com.ixroza.ant.osgi.analyzer.db.TableNode;
import com.ixroza.ant.osgi.analyzer.db.ViewNode;
import com.ixroza.ant.osgi.db.generator.DatabaseInfo;
import com.ixroza.ant.osgi.db.generator.SchemaGeneratorTask;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Version;

public class SchemaTasksTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /** The shop schema files: 1.0.0, 1.1.0 and 1.2.0. */
  public static File shop() throws Exception {
    // The resource is resolved against this class's package, and new File(URI) accepts only a
    // file: URI, so the shop folder must lie on disk beside the compiled class.
    return new File(SchemaTasksTest.class.getResource("shop").toURI());
  }

  /** A context of the tables and views that the parser finds. */
  public static class Context implements AnalyzerContext {
    /**
     * Linked maps keep tables and views in the order they are added. Adding the same name again
     * replaces the entry but keeps its first position.
     */
    Map<String, TableNode> tables = new LinkedHashMap<String, TableNode>();
    Map<String, ViewNode> views = new LinkedHashMap<String, ViewNode>();
    List<Action> actions = new ArrayList<Action>();
    /**
     * Set by parse before each file, so getCurrentResourceVersion reports the version of the file
     * being read.
     */
    Version version;

    public TableNode getTable(String name) { return tables.get(name); }
    public void addTable(TableNode table) { tables.put(table.getName(), table); }
    public Iterable<TableNode> getTables() { return tables.values(); }
    public ViewNode getView(String name) { return views.get(name); }
    public void addView(ViewNode view) { views.put(view.getName(), view); }
    public Iterable<ViewNode> getViews() { return views.values(); }
    public void addAction(Action action) { actions.add(action); }
    public Iterable<Action> getActions() { return actions; }
    public Version getCurrentResourceVersion() { return version; }

    /**
     * Returns this so that calls chain, each feeding one more file into the same maps. The version
     * string must be a valid OSGi version, or the Version constructor throws.
     */
    public Context parse(File file, String version) throws Exception {
      this.version = new Version(version);
      new DOMSchemaParser(new SimpleGraph()).parse(new FileInputStream(file), this);
      return this;
    }
  }

  @Test
  public void combinesTheVersionsIntoOneValidDocument() throws Exception {
    File dest = new File(temp.getRoot(), "combined.xml");
    Project project = project(temp.getRoot());
    CombineSchemasTask task = new CombineSchemasTask();
    task.setProject(project);
    task.setDestfile(dest.getPath());
    task.addConfiguredSchema(fileset(project, shop(), "*.xml"));
    task.execute();

    String xml = read(dest);
    // The combined file must list customer, orders and payment in that order and must validate
    // against soa_db.xsd from the classpath.
    assertTrue(xml, xml.indexOf("tableName=\"customer\"") < xml.indexOf("tableName=\"orders\""));
    assertTrue(xml, xml.indexOf("tableName=\"orders\"") < xml.indexOf("tableName=\"payment\""));
    SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
        .newSchema(getClass().getClassLoader().getResource("scripts/metadata/soa_db.xsd"))
        .newValidator().validate(new StreamSource(dest));

    // The combined file is parsed once as 1.2.0 and compared with the three source files parsed in
    // turn. Table names must match, and so must each table's column, primary key, foreign key and
    // index names, in order.
    Context combined = new Context().parse(dest, "1.2.0");
    Context original = new Context().parse(new File(shop(), "shop-1.0.0.xml"), "1.0.0").parse(new File(shop(), "shop-1.1.0.xml"), "1.1.0")
        .parse(new File(shop(), "shop-1.2.0.xml"), "1.2.0");
    assertEquals(original.tables.keySet(), combined.tables.keySet());
    for (TableNode table : original.getTables()) {
      TableNode copy = combined.getTable(table.getName());
      assertEquals(names(table.getColumns()), names(copy.getColumns()));
      assertEquals(names(table.getPrimaryKey().getColumns()), names(copy.getPrimaryKey().getColumns()));
      assertEquals(names(table.getForeignKeys()), names(copy.getForeignKeys()));
      assertEquals(names(table.getIndexes()), names(copy.getIndexes()));
    }
    // Spot checks that later versions took effect: the added column and index, total retyped to
    // double, and payment's two-column primary key.
    assertTrue(names(combined.getTable("customer").getColumns()).contains("referrer_id"));
    assertEquals("double", combined.getTable("orders").getColumn("total").getType());
    assertEquals("orders", combined.getTable("orders").getColumn("total").getTable().getName());
    assertEquals("customer", combined.getTable("orders").getForeignKey("orders_customer_fk").getForeignTable().getName());
    assertEquals("customer_seq", combined.getTable("customer").getSequence().getName());
    assertEquals(List.of("name"), names(combined.getTable("customer").getIndex("customer_name_idx").getColumns()));
    assertEquals("desc", combined.getTable("customer").getIndex("customer_name_idx").getOrder("name"));
    assertEquals(List.of("id", "order_id"), names(combined.getTable("payment").getPrimaryKey().getColumns()));
    assertTrue(combined.getView("customer_orders").getDefinition().contains("SUM(total)"));
  }

  /**
   * Calls getName on each node by reflection, so any node class with a public getName works; a
   * null array yields an empty list.
   */
  static List<String> names(Object[] nodes) throws Exception {
    List<String> result = new ArrayList<String>();
    for (Object node : nodes == null ? new Object[0] : nodes) {
      result.add((String) node.getClass().getMethod("getName").invoke(node));
    }
    return result;
  }

  private String generate(File schemas, String database, String file, List<String> messages) throws Exception {
    File dest = temp.newFolder();
    Project project = project(temp.getRoot());
    project.addBuildListener(new DefaultLogger() {
      public void messageLogged(BuildEvent event) {
        messages.add(event.getMessage());
      }
    });
    SchemaGeneratorTask task = new SchemaGeneratorTask();
    task.setProject(project);
    task.setDestdir(dest.getPath());
    task.addConfiguredSchema(fileset(project, schemas, "*.xml"));
    DatabaseInfo info = new DatabaseInfo();
    info.setName(database);
    info.setDelimiter(";");
    task.addConfiguredDatabase(info);
    task.execute();
    return read(new File(dest, schemas.getName() + "/" + database + "/" + file));
  }

  /**
   * Each part is searched from one past the previous match's start, so a missing part gives -1 and
   * fails. Because the search starts at the start of the last match rather than its end, parts may
   * overlap: "abc" with "ab" then "b" passes.
   */
  private static void assertInOrder(String text, String... parts) {
    int index = -1;
    for (String part : parts) {
      int next = text.indexOf(part, index + 1);
      assertTrue("[" + part + "] after index " + index + " in\n" + text, next > index);
      index = next;
    }
  }

  @Test
  public void writesTheDDLOfEachDatabaseInVersionOrder() throws Exception {
    List<String> messages = new ArrayList<String>();
    // The mysql script follows the versions: first the tables, constraints, sequence and view of
    // the first file, then payment and the later column and index changes.
    assertInOrder(generate(shop(), "mysql", "schema.sql", messages),
        "CREATE TABLE orders (", "total DECIMAL(10,2)", "CREATE TABLE customer (", "CONSTRAINT customer_pk PRIMARY KEY (id)",
        "CREATE INDEX orders_status_idx ON orders (status DESC);",
        "ALTER TABLE orders ADD CONSTRAINT orders_customer_fk FOREIGN KEY (customer_id) REFERENCES customer (id) ON DELETE CASCADE;",
        "ALTER TABLE customer ADD CONSTRAINT customer_email_uq UNIQUE (email);", "CREATE SEQUENCE customer_seq;",
        "CREATE VIEW customer_orders (customer_id, order_count) AS SELECT", "CREATE TABLE payment (", "paid DATETIME",
        "ALTER TABLE customer ADD COLUMN referrer_id BIGINT;", "ALTER TABLE orders MODIFY COLUMN total DOUBLE;",
        "CREATE UNIQUE INDEX customer_name_idx ON customer (name);", "DROP INDEX orders_status_idx ON orders;");
    // postgresql writes its own types and syntax for the same changes and replaces payment's
    // primary key by dropping it and adding it again.
    assertInOrder(generate(shop(), "postgresql", "schema.sql", messages),
        "CREATE TABLE orders (", "total NUMERIC(10,2)", "CREATE VIEW customer_orders", "paid TIMESTAMP",
        "ALTER TABLE orders ALTER COLUMN total TYPE DOUBLE PRECISION;", "DROP INDEX orders_status_idx;",
        "ALTER TABLE payment DROP CONSTRAINT payment_pk;", "ALTER TABLE payment ADD CONSTRAINT payment_order_pk PRIMARY KEY (id, order_id);");
    // The delete script drops the foreign key first, then the tables in the reverse of their
    // creation order, then the sequence and the view, each guarded by IF EXISTS.
    assertInOrder(generate(shop(), "postgresql", "schema_delete.sql", messages),
        "ALTER TABLE customer DROP CONSTRAINT IF EXISTS customer_referrer_fk;", "DROP TABLE IF EXISTS payment CASCADE;",
        "DROP TABLE IF EXISTS customer CASCADE;", "DROP TABLE IF EXISTS orders CASCADE;", "DROP SEQUENCE IF EXISTS customer_seq;",
        "DROP VIEW IF EXISTS customer_orders;");
    // By now the list holds the messages of all three runs, and none may carry a "line:" position
    // of the kind the grammar test expects.
    assertTrue(messages.toString(), messages.stream().noneMatch(m -> m.contains("line:")));

    // demo-10.0.0 sorts before demo-9.0.0 by name, yet the table created in 9.0.0 must precede the
    // column added in 10.0.0, so files are taken in version order.
    File demo = write(new File(temp.getRoot(), "demo/demo-10.0.0.xml"),
        "<table-definition xmlns='urn:soa-com:db'><addcolumn tableName='demo' type='date'>day</addcolumn></table-definition>");
    write(new File(demo.getParentFile(), "demo-9.0.0.xml"), "<table-definition xmlns='urn:soa-com:db'><create_table tableName='demo'>"
        + "<table><column type='bigint'>id</column></table></create_table></table-definition>");
    assertInOrder(generate(demo.getParentFile(), "mysql", "schema.sql", messages), "CREATE TABLE demo (", "ALTER TABLE demo ADD COLUMN day DATE;");
  }

  @Test
  public void reportsAFileThatBreaksTheGrammar() throws Exception {
    // A column type of 'text' is expected to break the schema grammar.
    File broken = write(new File(temp.getRoot(), "broken/broken-1.0.0.xml"),
        "<table-definition xmlns='urn:soa-com:db'><create_table tableName='t'><table>"
        + "<column type='text'>id</column></table></create_table></table-definition>");
    List<String> messages = new ArrayList<String>();
    try {
      generate(broken.getParentFile(), "mysql", "schema.sql", messages);
      fail("SQL was written from a file that breaks the grammar");
    } catch (BuildException e) {
      // A logged message must name the file with line:1 and quote the offending value.
      assertTrue(messages.toString(), messages.stream().anyMatch(m -> m.contains("broken-1.0.0.xml line:1") && m.contains("'text'")));
    }
  }

  @Test
  public void diffListsTheActionsBetweenTwoVersions() throws Exception {
    Context before = new Context().parse(new File(shop(), "shop-1.0.0.xml"), "1.0.0");
    Context after = new Context().parse(new File(shop(), "shop-1.0.0.xml"), "1.0.0").parse(new File(shop(), "shop-1.1.0.xml"), "1.1.0");
    List<String> actions = new ArrayList<String>();
    // diff(after, before) lists what turns 1.0.0 into 1.0.0 plus 1.1.0. An AlterColumn entry also
    // reports the new type, for example "AlterColumn total double".
    for (Action action : new SchemaDiff().diff(after, before)) {
      Object node = action.getNode();
      actions.add(action.getClass().getSimpleName() + " " + node.getClass().getMethod("getName").invoke(node)
          + (action instanceof Action.AlterColumn ? " " + ((Action.AlterColumn) action).getColumn().getType() : ""));
    }
    assertTrue(actions.toString(), actions.contains("CreateTable payment"));
    assertTrue(actions.toString(), actions.contains("AddColumn referrer_id"));
    assertTrue(actions.toString(), actions.contains("AlterColumn total double"));
    assertTrue(actions.toString(), actions.contains("AddForeignKey customer_referrer_fk"));
    assertTrue(actions.toString(), actions.contains("CreateIndex customer_name_idx"));
    // The count rules out any action beyond the five above.
    assertEquals(actions.toString(), 5, actions.size());
  }
}
