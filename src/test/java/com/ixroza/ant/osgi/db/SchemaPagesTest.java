/*
 * Checks the HTML pages written about the shop database schema, whose versioned files come from
 * SchemaTasksTest.shop(). One test runs HTMLGeneratorTask directly over the schema files and
 * checks the index, list and detail pages for tables, indexes and views. The other packs two
 * schema versions into bundle jars and lets AnalyzerTask find and render them. Pages link to each
 * other by the pattern kind-name.html, such as table-orders.html or index-customer_name_idx.html.
 */
package com.ixroza.ant.osgi.db;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import com.ixroza.ant.osgi.analyzer.task.AnalyzerTask;
import com.ixroza.ant.osgi.db.generator.HTMLGeneratorTask;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaPagesTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void writesPagesOfTablesIndexesAndViews() throws Exception {
    File dest = temp.newFolder();
    Project project = project(temp.getRoot());
    HTMLGeneratorTask task = new HTMLGeneratorTask();
    task.setProject(project);
    task.setDestdir(dest.getPath());
    task.setVersion("1.1.0");
    task.addConfiguredSchema(fileset(project, SchemaTasksTest.shop(), "*.xml"));
    task.execute();
    // The task runs twice into the same folder. The check below that "<html>" occurs at most once
    // in index.html shows that the second run replaces the pages rather than appending to them.
    task.execute();

    String index = read(new File(dest, "index.html"));
    assertEquals(index, index.indexOf("<html>"), index.lastIndexOf("<html>"));
    // The three tables are customer, orders and payment, each of which gets its own page below.
    assertTrue(index, index.contains("<a href='database-tables.html'>Tables</a></td><td>3</td>"));
    assertTrue(index, index.contains("<a href='database-indexes.html'>Indexes</a></td><td>1</td>"));
    assertTrue(index, index.contains("<a href='database-views.html'>Views</a></td><td>1</td>"));
    assertTrue(read(new File(dest, "database-tables.html")).contains("<a href='table-payment.html'>payment</a> (1.1.0)"));

    String orders = read(new File(dest, "table-orders.html"));
    // Column rows run name, type, size, a flag, default, the version that added the column, and a
    // note. For example, status shows size 20 and default 'new', and customer's referrer_id shows
    // 1.1.0.
    assertTrue(orders, orders.contains("<tr><td>id</td><td>bigint</td><td></td><td>false</td><td></td><td>1.0.0</td><td>primary key</td></tr>"));
    assertTrue(orders, orders.contains("<td>customer_id</td><td>bigint</td><td></td><td>false</td><td></td><td>1.0.0</td><td>foreign key to <a href='table-customer.html'>customer</a></td>"));
    assertTrue(orders, orders.contains("<td>status</td><td>varchar</td><td>20</td><td></td><td>'new'</td>"));
    String customer = read(new File(dest, "table-customer.html"));
    assertTrue(customer, customer.contains("<tr><td>referrer_id</td><td>bigint</td><td></td><td></td><td></td><td>1.1.0</td>"));
    assertTrue(customer, customer.contains("<a href='index-customer_name_idx.html'>customer_name_idx</a>"));

    String nameIndex = read(new File(dest, "index-customer_name_idx.html"));
    assertTrue(nameIndex, nameIndex.contains("<a href='table-customer.html'>customer</a>"));
    assertTrue(nameIndex, nameIndex.contains("Unique: yes"));
    assertTrue(nameIndex, nameIndex.contains("<tr><td>name</td><td>desc</td></tr>"));
    assertTrue(read(new File(dest, "database-indexes.html")).contains("<a href='index-customer_name_idx.html'>customer_name_idx</a> on <a href='table-customer.html'>customer</a>"));
    assertTrue(read(new File(dest, "database-views.html")).contains("<a href='view-customer_orders.html'>customer_orders</a>"));
    String view = read(new File(dest, "view-customer_orders.html"));
    assertTrue(view, view.contains("<li>order_count</li>"));
    assertTrue(view, view.contains("SELECT customer_id, COUNT(*), SUM(total) FROM orders GROUP BY customer_id"));
    // A decimal's precision and scale share the size cell as 10,2.
    assertTrue(read(new File(dest, "table-payment.html")).contains("<tr><td>amount</td><td>decimal</td><td>10,2</td>"));
  }

  @Test
  public void analyzesTheSchemaFilesThatBundlesCarry() throws Exception {
    File bundles = temp.newFolder("bundles");
    // Each jar holds one schema version under META-INF/db/<version>/schema/, so the analyzer has
    // to merge 1.0.0 from one bundle with 1.1.0 from the other.
    jar(new File(bundles, "one.jar"), Map.of("Bundle-SymbolicName", "one"),
        Map.of("META-INF/db/1.0.0/schema/shop.xml", read(new File(SchemaTasksTest.shop(), "shop-1.0.0.xml"))));
    jar(new File(bundles, "two.jar"), Map.of("Bundle-SymbolicName", "two"),
        Map.of("META-INF/db/1.1.0/schema/shop.xml", read(new File(SchemaTasksTest.shop(), "shop-1.1.0.xml"))));
    // The site folder is not created beforehand, so the analyzer must create it.
    File dest = new File(temp.getRoot(), "site");
    Project project = project(temp.getRoot());
    AnalyzerTask task = new AnalyzerTask();
    task.setProject(project);
    task.setDestdir(dest.getPath());
    task.setVersion("2.0.0");
    task.addConfiguredBundles(fileset(project, bundles, "*.jar"));
    task.execute();

    String root = read(new File(dest, "index.html"));
    assertTrue(root, root.startsWith("<html><head><title>2.0.0 Bundle Analysis</title>"));
    assertTrue(root, root.contains("There are 3<a href='database-tables.html'> database tables</a> in this build."));
    assertTrue(root, root.endsWith("</body></html>"));
    String tables = read(new File(dest, "database-tables.html"));
    assertTrue(tables, tables.contains("<a href='table-payment.html'>payment</a>"));
    String customer = read(new File(dest, "table-customer.html"));
    // Table pages mark a change with the version that made it: referrer_id was added, and total
    // became double, in 1.1.0.
    assertTrue(customer, customer.contains("<h5>referrer_id</h5> bigint<span class='muted small'> (1.1.0) </span>"));
    String orders = read(new File(dest, "table-orders.html"));
    assertTrue(orders, orders.contains("<h5>total</h5> double<span class='muted small'> (1.1.0) </span>"));
  }
}
