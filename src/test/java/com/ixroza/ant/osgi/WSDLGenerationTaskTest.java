/*
 * Checks that WSDLGenerationTask writes a WSDL file for each named service class, plus a Markdown
 * file for a JAX-RS class. The helper points the task's classpath at the location these test
 * classes were loaded from, so the fixtures in the ws package can be found. It also sets /shop as
 * the root, which becomes the REST base path. DocumentedWSDL reads the REST form back but yields
 * null for a SOAP description.
 */
package com.ixroza.ant.osgi;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import com.ixroza.ant.osgi.DocumentedWSDL.DocumentedOperation;

import java.io.File;

import javax.activation.FileDataSource;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WSDLGenerationTaskTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private File generate(String... classes) throws Exception {
    Project project = project(temp.getRoot());
    File dest = temp.newFolder();
    WSDLGenerationTask task = new WSDLGenerationTask();
    task.setProject(project);
    task.setDestdir(dest.getPath());
    task.setRoot("/shop");
    Path classpath = new Path(project);
    // The code source of this test class is the test class output, which also holds the
    // OrderResource and PingService fixtures.
    classpath.createPathElement().setLocation(new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()));
    task.addConfiguredClasspath(classpath);
    for (String name : classes) {
      WSDLServiceInfo service = new WSDLServiceInfo();
      service.setName(name);
      task.addConfiguredService(service);
    }
    task.execute();
    return dest;
  }

  @Test
  public void describesAResourceAsARestApi() throws Exception {
    File dest = generate("com.ixroza.ant.osgi.ws.OrderResource");
    assertEquals("The orders of the shop.\n", read(new File(dest, "OrderResource.md")));

    DocumentedWSDL wsdl = DocumentedWSDL.readFrom(new FileDataSource(new File(dest, "OrderResource.wsdl")));
    assertEquals("/shop", wsdl.getService().getBasePath());
    DocumentedOperation[] operations = wsdl.getBinding().getOperations();
    assertEquals(3, operations.length);
    // Each operation is flattened to "METHOD location type:name;", giving for example "GET
    // /orders/{id} path:long;" for getOrder.
    StringBuilder seen = new StringBuilder();
    for (DocumentedOperation operation : operations) {
      seen.append(operation.getOperation().getHttpMethod()).append(' ').append(operation.getOperation().getLocations().get(0));
      for (DocumentedWSDL.DocumentedParameter parameter : operation.getParameters()) {
        seen.append(' ').append(parameter.getParameter().getType()).append(':').append(parameter.getType().getName());
      }
      seen.append(';');
    }
    assertTrue(seen.toString(), seen.toString().contains("GET /orders/{id} path:long;"));
    assertTrue(seen.toString(), seen.toString().contains("GET /orders query:string;"));
    // createOrder also takes an @Context UriInfo, yet only the entity parameter is expected before
    // the ';'.
    assertTrue(seen.toString(), seen.toString().contains("POST /orders entity:string;"));
  }

  @Test
  public void describesAWebServiceInASoapBinding() throws Exception {
    File dest = generate("com.ixroza.ant.osgi.ws.PingService");
    String wsdl = read(new File(dest, "PingService.wsdl"));
    assertTrue(wsdl, wsdl.contains("<soap:binding style=\"rpc\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"));
    assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"ping\">"));
    // count carries no @WebMethod but is still expected to appear as an operation.
    assertTrue(wsdl, wsdl.contains("<wsdl:operation name=\"count\">"));
    assertNull(DocumentedWSDL.readFrom(new FileDataSource(new File(dest, "PingService.wsdl"))));
  }

  /**
   * A class name that cannot be loaded must fail the build.
   */
  @Test(expected = BuildException.class)
  public void failsOnANameThatIsNoClass() throws Exception {
    generate("com.ixroza.NoSuchResource");
  }
}
