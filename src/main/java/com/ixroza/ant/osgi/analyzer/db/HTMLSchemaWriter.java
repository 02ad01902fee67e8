/*
 * Writes HTML documentation of a database schema by merging Velocity templates with data taken
 * from an AnalyzerContext. generate wraps each table, each index of each table and each view in a
 * Documented helper and sorts each list by name. It then writes one overview page, followed by a
 * list page and one detail page per item for tables, then indexes, then views. Every page is
 * created through the Generator, merged with a template from the templates folder, then flushed
 * and closed. The helper classes give templates page names and key lookups; they are inner
 * classes, so they need an enclosing writer.
 */
package com.ixroza.ant.osgi.analyzer.db;

import com.ixroza.ant.osgi.analyzer.Generator;
import com.ixroza.ant.osgi.analyzer.Page;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.osgi.framework.Version;

public class HTMLSchemaWriter {

  /**
   * Page names are fields so that templates can link to them; only the overview name has a setter.
   */
  private String overviewPage = "database-overview.html";
  
  private String tableOverviewPageName = "database-tables.html";

  private String indexOverviewPageName = "database-indexes.html";
  
  private String viewOverviewPageName = "database-views.html";
  
  /**
   * Passed to every template as version; stays null unless setVersion is called.
   */
  private Version version;

  private VelocityEngine velocity;
  
  /**
   * Relative folder that getTemplateLocation puts in front of each template name.
   */
  private String templates = "resources/templates";

  public HTMLSchemaWriter() {
  }

  protected VelocityEngine getVelocity() {
    // Built on first use and cached. The class loader is listed before the file loader, so a
    // template path is looked up on the classpath before the file system.
    if (velocity == null) {
      Properties props = new Properties();
      props.setProperty( "resource.loader", "class,file" );
      props.setProperty( "file.resource.loader.class",
        "org.apache.velocity.runtime.resource.loader.FileResourceLoader" );
      props.setProperty( "class.resource.loader.class",
        "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader" );
      velocity = new VelocityEngine();
      velocity.init(props);
    }
    return velocity;
  }

  protected String getTemplateLocation(String name) {
    // With the default folder, db-table.vm becomes resources/templates/db-table.vm.
    return templates + "/" + name;
  }

  public void setOverviewPage(String name) {
    this.overviewPage = name;
  }

  public void setVersion(Version version) {
    this.version = version;
  }

  // ===== OVERVIEW ========================================================= 
  protected void writeOverview(Generator generator, 
      List<DocumentedTable> tables,
      List<DocumentedIndex> indexes,
      List<DocumentedView> views)
    throws IOException 
  {
    Page overview = generator.createPage(overviewPage);
    Writer writer = overview.getWriter();
    // The overview template gets all three lists, the current time as now, and the three list page
    // names for its links.
    VelocityContext context = new VelocityContext();
    context.put("tables",tables);
    context.put("indexes", indexes);
    context.put("views", views);
    context.put("version", version);
    context.put("now", new Date());
    context.put("tableOverviewPageName", tableOverviewPageName);
    context.put("indexOverviewPageName", indexOverviewPageName);
    context.put("viewOverviewPageName", viewOverviewPageName);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-overview.vm"));
    // The merge writes straight into the page's writer, which is then flushed and closed, so each
    // Page is written exactly once.
    template.merge(context, writer);
    writer.flush();
    writer.close();
  }

  // ===== TABLES ==========================================================
  protected void writeTableOverview(
      List<DocumentedTable> tables , Generator generator)
    throws IOException
  {
    Page overview = generator.createPage(tableOverviewPageName);
    Writer writer = overview.getWriter();
    VelocityContext context = new VelocityContext();
    context.put("tables",tables);
    context.put("version", version);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-tables.vm"));
    template.merge(context, writer);
    writer.flush();
    writer.close();    
  }
  
  protected void writeTablePage(DocumentedTable table, Generator generator)
    throws IOException
  {
    // The file name comes from the table name, following the rule in getTablePageName.
    Page page = generator.createPage(table.getTablePageName());
    Writer writer = page.getWriter();
    VelocityContext context = new VelocityContext();
    context.put("table",table);
    context.put("version", version);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-table.vm"));
    template.merge(context, writer);
    writer.flush();
    writer.close();
  }

  // ===== INDEXES ========================================================
  protected void writeIndexOverview(
      List<DocumentedIndex> indexes, Generator generator)
    throws IOException
  {
    Page page = generator.createPage(indexOverviewPageName);
    Writer writer = page.getWriter();
    VelocityContext context = new VelocityContext();
    context.put("indexes",indexes);
    context.put("version", version);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-indexes.vm"));
    template.merge(context, writer);
    writer.flush();
    writer.close();
  }
  
  protected void writeIndexPage(DocumentedIndex index, Generator generator) 
    throws IOException
  {
    Page page = generator.createPage(index.getIndexPageName());
    Writer writer = page.getWriter();
    VelocityContext context = new VelocityContext();
    context.put("index", index);
    context.put("version", version);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-index.vm"));
    template.merge(context, writer);
    writer.flush();
    writer.close();
  }
  
  // ===== VIEWS =========================================================
  
  protected void writeViewOverview(
      List<DocumentedView> views, Generator generator)
    throws IOException
  {
    Page page = generator.createPage(viewOverviewPageName);
    Writer writer = page.getWriter();
    VelocityContext context = new VelocityContext();
    context.put("views",views);
    context.put("version", version);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-views.vm"));
    template.merge(context, writer);
    writer.flush();
    writer.close(); 
    
  }
  
  protected void writeViewPage(DocumentedView view, Generator generator) 
    throws IOException 
  {
    Page page = generator.createPage(view.getViewPageName());
    Writer writer = page.getWriter();
    VelocityContext context = new VelocityContext();
    context.put("view", view);
    context.put("version", version);
    VelocityEngine velocity = getVelocity();
    Template template = velocity.getTemplate(getTemplateLocation("db-view.vm"));
    template.merge(context, writer);
    writer.flush();
    writer.close();    
    
  }

  // ===== GENERATE =======================================================

  public void generate(AnalyzerContext context, Generator generator) 
    throws IOException
  {
    // Nothing at all is written, not even the overview, when getTables() returns null.
    if (context.getTables() != null) {

      List<DocumentedTable> tables = new ArrayList<DocumentedTable>();
      List<DocumentedIndex> indexes = new ArrayList<DocumentedIndex>();
      List<DocumentedView>  views = new ArrayList<DocumentedView>();

      for (TableNode table : context.getTables()) {
        tables.add(new DocumentedTable(table));
        // Indexes are gathered only through tables, so an index appears once for each table that
        // lists it.
        IndexNode[] inodes = table.getIndexes();
        if (inodes != null) {
          for (IndexNode index : inodes) {
            indexes.add(new DocumentedIndex(index));
          }
        }
      }

      for (ViewNode view : context.getViews()) {
        views.add(new DocumentedView(view));
      }

      // String.compareTo is case-sensitive: Zeta sorts before alpha because uppercase letters have
      // lower codes. Names must be non-null.
      Collections.sort(tables, new Comparator<DocumentedTable>() {
        public int compare(DocumentedTable t1, DocumentedTable t2) {
          return t1.getTable().getName().compareTo(t2.getTable().getName());
        }
      });
      Collections.sort(indexes, new Comparator<DocumentedIndex>() {
        public int compare(DocumentedIndex i1, DocumentedIndex i2) {
          return i1.getIndex().getName().compareTo(i2.getIndex().getName());
        }
      });
      Collections.sort(views, new Comparator<DocumentedView>() {
        public int compare(DocumentedView v1, DocumentedView v2) {
          return v1.getView().getName().compareTo(v2.getView().getName());
        }
      });

      // Overview first, then each group's list page followed by its detail pages.
      writeOverview(generator, tables, indexes, views);

      writeTableOverview(tables, generator);
      for ( DocumentedTable table : tables ) {
        writeTablePage(table,generator);
      }
      
      writeIndexOverview(indexes, generator);
      for ( DocumentedIndex index : indexes ) {
        writeIndexPage(index, generator);
      }
      
      writeViewOverview(views, generator);
      for ( DocumentedView view : views ) {
        writeViewPage(view, generator);
      }
    }
  }

  // ===== TABLES =========================================================

  public class DocumentedTable {
    private TableNode table;
    /**
     * Maps a column name to the foreign key that uses it; a column that is in two keys keeps the
     * key read last.
     */
    private Map<String,ForeignKeyNode> foreignKeys = 
      new HashMap<String,ForeignKeyNode>();
    /**
     * Names of the primary key columns, used by isPrimaryKey.
     */
    private Set<String> primaryKeys = new HashSet<String>();
    
    public DocumentedTable(TableNode table) {
      this.table = table;
      ColumnNode columns[] = table.getColumns();
      // Both lookups are filled only when the table reports columns; otherwise every column query
      // answers false or null.
      if (columns != null) {
        ForeignKeyNode[] fks = table.getForeignKeys();
        if ( fks != null ) {
          for (ForeignKeyNode fk : fks) {
            ColumnNode[] cols = fk.getColumns();
            if (cols != null) {
              for (ColumnNode column : cols) {
                foreignKeys.put(column.getName(), fk);
              }
            } else {
              log("WARNING:No column found in table ["+ table.getName() +
                "] for foreign key ["+ fk.getName()+"]");
            }
          }
        }
        PrimaryKeyNode pk = table.getPrimaryKey();
        if (pk != null) {
          ColumnNode[] pkColumns = pk.getColumns();
          if (pkColumns != null) {
            for (ColumnNode column : pkColumns) {
              primaryKeys.add(column.getName());
            }
          }
        }
      }
    }

    public TableNode getTable() {
      return table;
    }
    
    public String getTablePageName() {
      // For a table named Orders this gives table-orders.html.
      return "table-"+ table.getName().toLowerCase() + ".html";
    }
    
    public boolean isPrimaryKey(String column) {
      return primaryKeys.contains(column);
    }
    
    /**
     * Returns a fresh wrapper on each call, or null when the column is in no foreign key.
     */
    public DocumentedForeignKey getForeignKey(String column) {
      ForeignKeyNode node = foreignKeys.get(column);
      if (node != null) {
        return new DocumentedForeignKey(node);
      } else {
        return null;
      }
    }

    /**
     * Returns the target columns of the whole key that contains this column, not only the one
     * matching it.
     */
    public ColumnNode[] getForeignColumns(String column) {
      ForeignKeyNode node = foreignKeys.get(column);
      if (node != null) {
        return node.getForeignColumns();
      } else {
        return null;
      }
    }

    /**
     * Wraps the indexes anew on each call, in the order the table returns them.
     */
    public DocumentedIndex[] getIndexes() {
      if (table.getIndexes() != null) {
        List<DocumentedIndex> result = new ArrayList<DocumentedIndex>();
        for (IndexNode index : table.getIndexes()) {
          result.add(new DocumentedIndex(index));
        }
        return result.toArray(new DocumentedIndex[result.size()]);
      } else {
        return null;
      }
    }
  }

  public class DocumentedForeignKey {
    private ForeignKeyNode fk;
    public DocumentedForeignKey(ForeignKeyNode fk) {
      this.fk = fk;
    }
    public ForeignKeyNode getForeignKey() {
      return fk;
    }
    public String getForeignTableName() {
      return fk.getForeignTable().getName();
    }
    public String getTablePageName() {
      // A DocumentedTable is built only to reuse its page-name rule; its constructor also reads
      // the target table's keys.
      DocumentedTable table = new DocumentedTable(fk.getForeignTable());
      return table.getTablePageName();
    }
  }

  // ===== INDEXES =========================================================
  
  public class DocumentedIndex {
    private IndexNode index;

    public DocumentedIndex(IndexNode index) {
      this.index = index;
    }
    public IndexNode getIndex() {
      return index;
    }
    public String getIndexPageName() {
      // For an index named IDX_Name this gives index-idx_name.html.
      return "index-"+  index.getName().toLowerCase() + ".html";
    }
    public String getTablePageName() {
      // Links back to the owning table, found through the incoming index edge.
      DocumentedTable table = new DocumentedTable(index.getTable());
      return table.getTablePageName();
    }
  }

  // ===== VIEWS ===========================================================
  
  public class DocumentedView {
    private ViewNode view;

    public DocumentedView(ViewNode view) {
      this.view = view;
    }
    public ViewNode getView() {
      return view;
    }
    public String getViewPageName() {
      // View pages follow the same lowercased pattern, for example view-active_users.html.
      return "view-"+  view.getName().toLowerCase() + ".html";
    }
  }
  // ===== DEBUG ===========================================================

  protected void log(String message) {
    // Messages go to standard output; a subclass can override this to send them elsewhere.
    System.out.println(message);
  }
}
