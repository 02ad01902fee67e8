/*
 * Scans bundle jars for schema XML files stored under a numbered version folder and feeds each one
 * to a DOM parser, which records tables and views into one in-memory context. Once scanning ends,
 * it writes one HTML page per table, an alphabetical overview page and a summary line on the root
 * page. The needed call order is analyzeEntry for each jar entry, then complete. The startBundle,
 * prepare and endBundle hooks do nothing.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.graph.Graph;
import com.ixroza.ant.osgi.analyzer.Analyzer;
import com.ixroza.ant.osgi.analyzer.Generator;
import com.ixroza.ant.osgi.analyzer.Page;
import com.ixroza.ant.osgi.analyzer.VersionAware;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.Version;

public class SchemaAnalyzer implements Analyzer, VersionAware {
  private static final String SCHEMA_LOCATION = "META-INF/db";
  /**
   * Lives for the whole run, so every parsed schema file adds to the same maps and action list.
   */
  private SimpleAnalyzerContext context = new SimpleAnalyzerContext();
  private DOMSchemaParser parser;
  
  private String overviewPage = "database-tables.html";
  
  /**
   * Build version set through setVersion and shown in the overview title and heading. It is
   * separate from the per-file version held in the context.
   */
  private Version version;
  
  public SchemaAnalyzer(Graph graph) {
    this.parser = new DOMSchemaParser(graph);
  }
  
  /**
   * AnalyzerContext handed to the parser. Tables and views are keyed by their name, and the
   * version field is rewritten by analyzeEntry before each file is parsed.
   */
  private class SimpleAnalyzerContext implements AnalyzerContext {

    /**
     * Keyed by TableNode.getName() at the time of adding, so a second table with the same name
     * replaces the first, and a later rename does not move its key.
     */
    private Map<String, TableNode> tables = new HashMap<String, TableNode>();
    private Map<String, ViewNode> views = new HashMap<String, ViewNode>();
    
    private List<Action> actions = new ArrayList<Action>();
    
    private Version version;
    
    public TableNode getTable(String name) {
      return tables.get(name);
    }
    public void addTable(TableNode node) {
      tables.put(node.getName(), node);
    }
    @Override
    public Iterable<TableNode> getTables() {
      return tables.values();
    }
    
    @Override
    public Version getCurrentResourceVersion() {
      return version;
    }
    @Override
    public void addAction(Action action) {
      actions.add(action);
    }
    @Override
    public Iterable<Action> getActions() {
      return actions;
    }
    
    
    @Override
    public ViewNode getView(String name) {
      return views.get(name);
    }
    @Override
    public void addView(ViewNode node) {
      views.put(node.getName(), node);
    }
    @Override
    public Iterable<ViewNode> getViews() {
      return views.values();
    }
    
  }
  
  /**
   * Accepts only files under a three-part numeric version folder. For example,
   * "META-INF/db/1.2.0/schema/users.xml" gives group 1 "1.2.0", while "META-INF/db/users.xml" and
   * a folder named "1.2" do not match.
   */
  private static final Pattern PATTERN = 
      Pattern.compile(SCHEMA_LOCATION+"/(\\d+\\.\\d+\\.\\d+)/schema/.+\\.xml");
  
  @Override
  public void analyzeEntry(JarFile bundle, JarEntry entry, Generator generator) throws Exception {
    // The prefix, directory and suffix tests skip most entries before the regex runs.
    if (entry.getName().startsWith(SCHEMA_LOCATION) && !entry.isDirectory() && entry.getName().endsWith(".xml")) {
      Matcher matcher = PATTERN.matcher(entry.getName());
      if (matcher.matches()) {
        // Set before parsing so that getCurrentResourceVersion reports the folder version of the
        // file now being parsed.
        context.version = Version.parseVersion(matcher.group(1));
        parser.parse(bundle.getInputStream(entry), context);
      }
    }
  }
  
  @Override
  public void startBundle(JarFile bundle, Generator generator)
      throws Exception {
    // noop
  }

  @Override
  public void prepare(Generator generator) throws Exception {
    // noop
  }

  /**
   * Writes the summary page, listing each table in the given order as a link to its own page,
   * followed by the table's version when one is recorded. The page writer is closed afterwards.
   */
  protected Page writeOverview(Generator generator, List<TableNode> tables) throws IOException {
    Page overview = generator.createPage(this.overviewPage);
    Writer writer = overview.getWriter();
    
    // write html
    writer.write("<html>");
    // With no build version the title is just "Database Tables Summary"; with 2.0.0 it becomes
    // "2.0.0 Database Tables Summary".
    overview.writeHeader((version == null ? "" : version + " ") + "Database Tables Summary");
    writer.write("<body>");
    writer.write("<div id='header'></div>");
    writer.write("<div id='main' class='offset2 span10'>");
    writer.write("<h1>Database Tables" + (version == null ? "" : " for build " + version) + "</h1>");
    writer.write("<table class='table'>");
    
    for (TableNode table : tables) {
      writer.write("<tr class=''>");
      writer.write("<td class=''>");
      writer.write("<a href='" + getTablePageName(table) + "'>" + table.getName() + "</a>");
      if (table.getVersion() != null) {
        writer.write("<span class='muted small'> (" + table.getVersion() +")</span>");
      }
      writer.write("</td>");
      writer.write("</tr>");
    }

    writer.write("</table>");
    
    writer.write("</div>");
    writer.write("<div id='footer'></div>");

    writer.write("</body>");
    writer.write("</html>");
    writer.flush();
    writer.close();
    
    return overview;
  }
  /**
   * For example, a table named "orders" maps to "table-orders.html". Both the table page and every
   * link to it use this, so they stay in step.
   */
  protected String getTablePageName(TableNode table) {
    return "table-"+ table.getName()+".html";
  }
  
  
  /**
   * Renders one table page. For each column it writes a key icon if the column belongs to the
   * primary key, then its name, type, length and version when present, and a link for each
   * referenced column when it is part of a foreign key.
   */
  protected Page writeTablePage(TableNode table, Generator generator) throws IOException {
    Page page = generator.createPage(getTablePageName(table));
    Writer writer = page.getWriter();
    
    writer.write("<html>");
    page.writeHeader("Table " + table.getName());
    writer.write("<body>");
    writer.write("<div id='header'></div>");
    writer.write("<div id='main' class='span10 offset2'>");
    writer.write("<h1 class='servicetitle'>" + table.getName() + "</h1>");
    
    ColumnNode[] columns = table.getColumns();
    if (columns != null) {
      
      // Maps local column name to its foreign key. A column listed in two foreign keys ends up
      // with the last one returned by getForeignKeys.
      Map<String, ForeignKeyNode> foreignKeys = new HashMap<String, ForeignKeyNode>();
      ForeignKeyNode[] fks = table.getForeignKeys();
      if (fks != null) {
        for (ForeignKeyNode fk : fks) {
          ColumnNode[] cols = fk.getColumns();
          if (cols != null) {
            for (ColumnNode column : cols) {
              foreignKeys.put(column.getName(), fk);
            }
          } else {
            log("WARNING:No column found in table [" + table.getName() + "] for foreign key [" + fk.getName() + "]");
          }
          
        }
      }
      
      // Only names are kept, so a column is marked as a key when its name matches any primary key
      // column.
      Set<String> primaryKeys = new HashSet<String>();
      PrimaryKeyNode pk = table.getPrimaryKey();
      if (pk != null) {
        ColumnNode[] pkColumns = pk.getColumns();
        if (pkColumns != null) {
          for (ColumnNode column : pkColumns) {
            primaryKeys.add(column.getName());
          }
        }
      }
      
      
      for (ColumnNode column : columns) {
        writer.write("<div class=''>");
       
        if (primaryKeys.contains(column.getName())) {
          writer.write("<i class='icon-key'></i>");
        }
        writer.write("<h5>" + column.getName() + "</h5> ");
        if (column.getType() != null) {
          writer.write(column.getType());
        }
        if (column.getLength() != null) {
          writer.write(", length " + column.getLength());
        }
        if (column.getVersion() != null) {
          writer.write("<span class='muted small'> (" + column.getVersion() +") </span>");
        }
        if (foreignKeys.containsKey(column.getName())) {
          ForeignKeyNode fk = foreignKeys.get(column.getName());
          ColumnNode[] foreign = fk.getForeignColumns();
          if (foreign != null) {
            for (ColumnNode col : foreign) {
              // Writes one line per referenced column. For example, a key from orders.customer_id
              // to customers.id writes "Foreign key to id in" followed by a link to
              // table-customers.html.
              writer.write("Foreign key to " + col.getName() + " in <a href='" + getTablePageName(fk.getForeignTable()) + "'> " + fk.getForeignTable().getName() + "</a>");
            }
          }
        }
        writer.write("</div>");
      }
    }
    
    writer.write("</div>");
    writer.write("<div id='footer'></div>");
    
    writer.write("</body>");
    writer.write("</html>");
    writer.flush();
    writer.close();
    return page;
  }
  
  /**
   * Returns at once when no table was parsed, so no pages and no root-page line are written.
   */
  @Override
  public void complete(Generator generator) throws Exception {
    
    if (context.tables.isEmpty()) {
      return;
    }

    // Sorted by name with String.compareTo, which is case-sensitive, so "Zeta" comes before
    // "alpha".
    List<TableNode> sorted =new ArrayList<>(context.tables.values());
    Collections.sort(sorted, new Comparator<TableNode>() {

      @Override
      public int compare(TableNode t1, TableNode t2) {
        return t1.getName().compareTo(t2.getName());
      }
    });
    // Table pages are written before the overview, which links to them through the same naming
    // rule.
    for (TableNode table : sorted)  {
      writeTablePage(table, generator);
    }

    Page overview = writeOverview(generator, sorted);
    
    // Appends one line to the root page with the table count and a link to the overview. This
    // writer is flushed but left open.
    Page root = generator.getRootPage();
    Writer writer = root.getWriter();
    
    writer.write("<div class='overviewinfo'>There are " + context.tables.size() + 
        "<a href='" + overview.getLink() + "'>" +
        " database tables</a> in this build.</div>");
    
    writer.flush();
  }

  /**
   * sets the current version being analyzed. 
   */
  @Override
  public void setVersion(Version version) {
    this.version = version;
  }

  @Override
  public void endBundle(JarFile bundle, Generator generator)
      throws Exception {
   //noop
  }

  /**
   * Prints to standard output. It is used for foreign keys that report no columns.
   */
  protected void log(String message) {
    System.out.println(message);
  }

}
