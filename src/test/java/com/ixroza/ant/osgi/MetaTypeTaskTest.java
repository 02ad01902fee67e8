/*
 * Checks that MetaTypeTask turns a commented properties file into an OSGi metatype XML document.
 * Each test writes one file into a cfgs folder, runs the task over it into a fresh destination
 * folder, and then searches the output for exact XML fragments. The comment block before the first
 * blank line describes the object class, and the block above each key describes that attribute.
 * For example, com.ixroza.server.cfg yields com.ixroza.server.xml with OCD id com.ixroza.server.
 */
package com.ixroza.ant.osgi;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetaTypeTaskTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /**
   * Returns the destination folder rather than the file, because the output name depends on the
   * configuration (the file name or a factory pid).
   */
  private File run(String name, String cfg) throws Exception {
    File cfgs = new File(temp.getRoot(), "cfgs");
    write(new File(cfgs, name), cfg);
    File dest = temp.newFolder();
    Project project = project(temp.getRoot());
    MetaTypeTask task = new MetaTypeTask();
    task.setProject(project);
    task.setDestDir(dest);
    task.addConfiguredConfigs(fileset(project, cfgs, name));
    task.execute();
    return dest;
  }

  @Test
  public void writesTheOCDAttributesAndDesignate() throws Exception {
    File dest = run("com.ixroza.server.cfg",
        "## The server settings.\n"
        + "## @name Server HTTP & TLS\n"
        + "\n"
        + "## The port to listen on.\n"
        + "## @type integer\n"
        + "## @min 1\n"
        + "## @max 65535\n"
        + "## @required false\n"
        + "## @cardinality 1000\n"
        + "port=8080\n"
        + "\n"
        + "## The address to bind.\n"
        + "address = 127.0.0.1\n"
        + "\n"
        + "## The share of load to shed.\n"
        + "## @type double\n"
        + "shed=0.05\n"
        + "\n"
        + "## The files to serve.\n"
        + "pattern=*.jar;a+b\n"
        + "\n"
        + "## The protocol to speak.\n"
        + "## @option http Plain\n"
        + "## @option Filtered (&(a=1)(b<2))\n"
        + "protocol=http\n");

    String xml = read(new File(dest, "com.ixroza.server.xml"));
    assertTrue(xml, xml.contains("<OCD id=\"com.ixroza.server\" name=\"Server HTTP &amp; TLS\" description=\"The server settings.\">"));
    assertTrue(xml, xml.contains("<AD id=\"port\" type=\"Integer\" default=\"8080\" name=\"port\" description=\"The port to listen on.\""
        + " cardinality=\"1000\" min=\"1\" max=\"65535\" required=\"false\">"));
    assertTrue(xml, xml.contains("<AD id=\"address\" type=\"String\" default=\"127.0.0.1\""));
    assertTrue(xml, xml.contains("<AD id=\"shed\" type=\"Double\" default=\"0.05\""));
    assertTrue(xml, xml.contains("<AD id=\"pattern\" type=\"String\" default=\"*.jar;a+b\""));
    // With no @cardinality the attribute gets cardinality 0. Each @option line splits at its first
    // space into label and value, so the value may contain further characters such as parentheses.
    assertTrue(xml, xml.contains("<AD id=\"protocol\" type=\"String\" default=\"http\" name=\"protocol\" description=\"The protocol to speak.\" cardinality=\"0\">"));
    assertTrue(xml, xml.contains("<Option label=\"http\" value=\"Plain\"/><Option label=\"Filtered\" value=\"(&amp;(a=1)(b&lt;2))\"/>"));
    assertTrue(xml, xml.contains("<Designate pid=\"com.ixroza.server\"><Object ocdref=\"com.ixroza.server\"/></Designate>"));
  }

  @Test
  public void aFactoryConfigurationGetsAFactoryPid() throws Exception {
    // The @factory tag names the output file and adds factoryPid, so pool.cfg is written as
    // com.ixroza.pool.xml.
    File dest = run("pool.cfg",
        "## A pool.\n"
        + "## @factory com.ixroza.pool\n"
        + "\n"
        + "## Its size.\n"
        + "size=4\n");

    String xml = read(new File(dest, "com.ixroza.pool.xml"));
    assertTrue(xml, xml.contains("<Designate pid=\"com.ixroza.pool\" factoryPid=\"com.ixroza.pool\">"));
  }
}
