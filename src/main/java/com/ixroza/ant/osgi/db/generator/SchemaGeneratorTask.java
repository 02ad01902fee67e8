/*
 * An Ant task that turns XML schema metadata files into SQL DDL scripts, one per database and
 * output name. Files from nested filesets are grouped by parent directory, and each group is
 * validated against an XSD found on the classpath. For every configured database and each of its
 * transformer entries, the group's files are then run in version order through the named XSL and a
 * view XSL. The result goes to destdir/<group directory name>/<database name>/<output>.sql.
 * Factories and compiled transformers are cached in fields, so they are shared across groups and
 * databases.
 */
package com.ixroza.ant.osgi.db.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.osgi.framework.Version;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class SchemaGeneratorTask extends Task
{
   protected static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
   protected static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
   protected static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
   
   private List<FileSet> schemas = new ArrayList<FileSet>();
   private List<DatabaseInfo> databases = new ArrayList<DatabaseInfo>();
   private String destdir;
   /**
    * Tablespace names default to empty strings and are only handed to the XSL sheets as
    * parameters.
    */
   private String tablesTablespace = "";
   private String indexesTablespace = "";
   /**
    * dbschema is looked up as a classpath resource. xslpath is tried first as a file path and then
    * as a classpath prefix.
    */
   private String dbschema = "scripts/metadata/soa_db.xsd";
   private String xslpath = "scripts/xsl";
   
   public void addConfiguredSchema(FileSet schemas)
   {
      this.schemas.add(schemas);
   }
   
   public void addConfiguredDatabase(DatabaseInfo database)
   {
      this.databases.add(database);
   }
   
   public void setDestdir(String destdir)
   {
      this.destdir = destdir;
   }
   
   public void setDbschema(String dbschema)
   {
      this.dbschema = dbschema;
   }
   
   public void setTablesTablespace(String tablespace)
   {
      this.tablesTablespace = tablespace;
   }

   public void setIndexesTablespace(String tablespace)
   {
      this.indexesTablespace = tablespace;
   }
   
   public void setXslpath(String path)
   {
      this.xslpath = path;
   }
   
   @Override
   public void execute() throws BuildException
   {
      // Grouping by directory gives each directory its own output subtree.
      Collection<SchemaFileSet> collated = collate(getFiles(schemas));
      for(SchemaFileSet files: collated)
      {
         try
         {
            // validate returns null only for a set with no files, and collate never makes such a
            // set.
            SchemaFileSet validated = validate(files);
            if (validated != null)
            {
               generate(validated);
            }
         }
         catch (ParserConfigurationException e)
         {
            // Each checked failure is printed and rethrown as BuildException, so the first failing
            // group stops any groups not yet processed.
            e.printStackTrace();
            throw new BuildException(e);
         }
         catch (SAXException e)
         {
            e.printStackTrace();
            throw new BuildException(e);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            throw new BuildException(e);
         }
         catch (TransformerException e)
         {
            e.printStackTrace();
            throw new BuildException(e);
         }
      }
   }
   
   protected void generate(SchemaFileSet schemas) throws TransformerException, IOException
   {
      // Because getTransformer caches by path, these are the same objects for every group.
      // Parameters set for one database overwrite those of the previous one.
      Transformer viewCreateTransformer = getTransformer("view.xsl");
      Transformer viewDeleteTransformer = getTransformer("view_delete.xsl");
      
      for(DatabaseInfo database: databases)
      {
         log("Generating schema for database [" + database.getName() + "]");
         for(Map.Entry<String, String> transformerInfo: database.getTransformers().entrySet())
         {
            String outFile = transformerInfo.getKey();
            String transformerFile = transformerInfo.getValue();
            // These two transformation names are rejected outright with an unchecked exception.
            if (transformerFile.equals("view_all") || transformerFile.equals("view_delete_all"))
            {
               throw new RuntimeException("View_All not supported");
            }
            // sort reorders the set's own list in place, so a copy is taken before the possible
            // reverse below.
            List<File> usedMetadataList = new ArrayList<File>(schemas.sort()); 
            
            Transformer viewTransformer = viewCreateTransformer;
            // The choice depends on the output key, not the transformation name. For
            // "schema_delete" the files run newest first, e.g. 1.0.0, 1.1.0 becomes 1.1.0, 1.0.0.
            if (outFile.equals(DatabaseInfo.DELETE_TRANSFORMER))
            {
               Collections.reverse(usedMetadataList);
               viewTransformer = viewDeleteTransformer;
            }
            
            viewTransformer.setParameter("commSeperator", database.getDelimiter());
            viewTransformer.setParameter("dbtype", database.getName());
            viewTransformer.setParameter("tables-tablespace", tablesTablespace);
            viewTransformer.setParameter("indexes-tablespace", indexesTablespace);
            
            File destination = getOutputLocation(schemas, database);
            // For destdir "out", group directory "core", database "mydb" and key "schema", this
            // gives out/core/mydb/schema.sql. FileOutputStream truncates any earlier content.
            File ddlfile = new File(destination, outFile + ".sql");
            PrintStream ddl = new PrintStream(new FileOutputStream(ddlfile));
            try
            {
               log("Generating DDL [" + ddlfile.getAbsolutePath() + "]");

               ddl.println("-- This file was generated.  To modify, update appropriate schema meta data");
               ddl.println("-- file and regenerate.");
               // The XSL file name is the map value plus ".xsl", e.g. mydb.xsl for the default
               // schema entry.
               Transformer transformer = getTransformer(transformerFile + ".xsl");
               transformer.setParameter("tables-tablespace", tablesTablespace);
               transformer.setParameter("indexes-tablespace", indexesTablespace);
               for(File pathFile: usedMetadataList)
               {
                  // For each file, the main transform runs first and then the view transform, both
                  // appended to the same stream. A missing file throws, and the finally block
                  // closes the DDL with whatever was written so far.
                  if (pathFile.exists())
                  {
                     transformer.transform(new StreamSource(pathFile), new StreamResult(ddl));
                     viewTransformer.transform(new StreamSource(pathFile), new StreamResult(ddl));
                  }
                  else
                  {
                     throw new IOException("Schema File [" + pathFile + "] not found");
                  }
               }
            }
            finally
            {
               ddl.close();
            }
         }
      }
   }
   
   protected File getOutputLocation(SchemaFileSet schemas, DatabaseInfo db)
   {
      // Only the last element of the group's directory is used, and both directory levels are
      // created when they are absent.
      File directory = new File(destdir, schemas.location.getName());
      if (!directory.exists())
      {
         directory.mkdirs();
      }
      directory = new File(directory, db.getName());
      if (!directory.exists())
      {
         directory.mkdirs();
      }
      return directory;
   }
   
   protected Collection<SchemaFileSet> collate(List<File> files)
   {
      // A HashMap keeps no order, so the order in which groups are processed is unspecified.
      Map<File, SchemaFileSet> result = new HashMap<File, SchemaFileSet>();
      for(File file: files)
      {
         SchemaFileSet set = result.get(file.getParentFile());
         if (set == null)
         {
            set = new SchemaFileSet(file.getParentFile());
            result.put(file.getParentFile(), set);
         }
         set.addFile(file);
      }
      return result.values();
   }
   
   private DocumentBuilderFactory builderFactory;
   protected DocumentBuilderFactory getDocumentBuilderFactory() throws FileNotFoundException, SAXException
   {
      if (builderFactory == null)
      {
         // DTD validation is off, but the attached XSD makes every parse validate against
         // dbschema.
         builderFactory = DocumentBuilderFactory.newInstance();
         builderFactory.setNamespaceAware(true);
         builderFactory.setValidating(false);
         URL file = getClass().getClassLoader().getResource(dbschema);
         if (file == null)
         {
            throw new FileNotFoundException("Could not find schema file [" + dbschema + "]");
         }
         SchemaFactory factory = SchemaFactory.newInstance(W3C_XML_SCHEMA);
         Schema schema = factory.newSchema(file);
         builderFactory.setSchema(schema);
      }
      return builderFactory;
   }
   
   protected DocumentBuilder getDocumentBuilder() throws ParserConfigurationException,
         FileNotFoundException, SAXException
   {
      DocumentBuilderFactory factory = getDocumentBuilderFactory();
      DocumentBuilder builder = factory.newDocumentBuilder();
      // ErrorLogger makes validation errors fail the parse. DefaultHandler already ignores
      // warnings and throws on fatal errors.
      builder.setErrorHandler(new ErrorLogger());
      return builder;
   }
   
   private TransformerFactory transformerFactory;
   protected TransformerFactory getTransformerFactory()
   {
      if (transformerFactory == null)
      {
         transformerFactory = TransformerFactory.newInstance();
      }
      return transformerFactory;
   }
   
   private Map<String, Transformer> transformers = new HashMap<String, Transformer>();
   protected Transformer getTransformer(String xslfile) throws TransformerConfigurationException, IOException
   {
      // Cached by full path, e.g. "scripts/xsl" + "view.xsl" gives "scripts/xsl/view.xsl". A path
      // found neither as a file nor as a resource throws FileNotFoundException.
      String path = xslpath + "/" + xslfile;
      Transformer result = transformers.get(path);
      if (result == null)
      {
         // first check if it is a file
         File xslFile = new File(path);
         // A relative path here is resolved against the process working directory.
         if (xslFile.exists())
         {
            log("XSLT file: " + xslFile.getAbsolutePath());
            result = getTransformerFactory().newTransformer(new StreamSource(path));
         }
         else
         {
            // otherwise look for it as a resource.
            InputStream stream = getClass().getClassLoader().getResourceAsStream(path);
            if (stream == null)
            {
               throw new FileNotFoundException(path);
            }
            log("XSLT resource: " + getClass().getClassLoader().getResource(path));
            try
            {
               result = getTransformerFactory().newTransformer(new StreamSource(stream));
            }
            catch(TransformerConfigurationException ex)
            {
               log("Failed to load XSL [" + path + "]");
               throw ex;
            }
            finally
            {
               // The stream can be closed once newTransformer has compiled the stylesheet from it.
               stream.close();
            }
         }
         if (result != null)
         {
            transformers.put(path, result);
         }
      }
      return result;
   }
   
   protected List<File> getFiles(List filesets)
   {
      List<File> results = new ArrayList<File>();
      for(Iterator it = filesets.iterator(); it.hasNext();)
      {
         // The list is raw, and each element is cast to FileSet.
         FileSet fileset = (FileSet)it.next();
         results.addAll(getFiles(fileset));
      }
      return results;
   }
   
   protected List<File> getFiles(FileSet fileset)
   {
      List<File> result = new ArrayList<File>();
      FileScanner scanner = fileset.getDirectoryScanner(getProject());
      String[] files = scanner.getIncludedFiles();
      for (int i = 0; i < files.length; i++)
      {
         log("Adding file " + files[i]);
         result.add(new File(scanner.getBasedir(), files[i]));
      }
      return result;
   }
   
   /**
    * Parses each file only to validate it and discards the document. The first invalid file
    * throws, and otherwise a new set with the same location and file order is returned.
    */
   protected SchemaFileSet validate(SchemaFileSet fileset) throws ParserConfigurationException, SAXException, IOException
   {
      if (fileset.files != null)
      {
         SchemaFileSet result = new SchemaFileSet(fileset.location);
         DocumentBuilder builder = getDocumentBuilder();
         for(File file: fileset.files)
         {
            builder.parse(file);
            result.addFile(file);
         }
         return result;
      }
      return null;
   }
   
   private class SchemaFileSet
   {
      /**
       * Stays null until the first addFile.
       */
      private List<File> files;
      private File location;

      SchemaFileSet(File location)
      {
         this.location = location;
      }

      public void addFile(File file)
      {
         if (files == null)
         {
            files = new ArrayList<File>();
         }
         files.add(file);
      }
      
      public List<File> sort()
      {
         // Sorts in place by version and then by name. Names without the version pattern count as
         // 0.0.0, so base.xml sorts before t_1.0.0.xml.
         Collections.sort(files, new Comparator<File>()
            {
               public int compare(File o1, File o2)
               {
                  int result = getVersion(o1).compareTo(getVersion(o2));
                  return result != 0 ? result : o1.getName().compareTo(o2.getName());
               }
            });
         return files;
      }

      private Version getVersion(File file)
      {
         Matcher matcher = HTMLGeneratorTask.FILENAME_PATTERN.matcher(file.getName());
         return matcher.matches() ? Version.parseVersion(matcher.group(1)) : Version.emptyVersion;
      }
   }
   
   private class ErrorLogger extends DefaultHandler
   {
      public void error(SAXParseException e) throws SAXException
      {
         // Logs where the error occurred and then rethrows it, so the parse stops at the first
         // validation error.
         log(e.getSystemId() + " line:" + e.getLineNumber() + " column:"
               + e.getColumnNumber() + ":" + e.getLocalizedMessage());
         throw e;
      }
   }

}
