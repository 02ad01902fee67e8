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
        + "## @name Server\n"
        + "\n"
        + "## The port to listen on.\n"
        + "## @type integer\n"
        + "port=8080\n"
        + "\n"
        + "## The protocol to speak.\n"
        + "## @option http Plain\n"
        + "## @option https Secure\n"
        + "protocol=http\n");

    String xml = read(new File(dest, "com.ixroza.server.xml"));
    assertTrue(xml, xml.contains("<OCD id=\"com.ixroza.server\" name=\"Server\" description=\"The server settings.\">"));
    assertTrue(xml, xml.contains("<AD id=\"port\" type=\"Integer\" default=\"8080\" name=\"port\" description=\"The port to listen on.\""));
    assertTrue(xml, xml.contains("<AD id=\"protocol\" type=\"String\" default=\"http\""));
    assertTrue(xml, xml.contains("<Option label=\"http\" value=\"Plain\"/><Option label=\"https\" value=\"Secure\"/>"));
    assertTrue(xml, xml.contains("<Designate pid=\"com.ixroza.server\"><Object ocdref=\"com.ixroza.server\"/></Designate>"));
  }

  @Test
  public void aFactoryConfigurationGetsAFactoryPid() throws Exception {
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
