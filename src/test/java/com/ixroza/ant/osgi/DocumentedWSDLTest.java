package com.ixroza.ant.osgi;

import static org.junit.Assert.*;

import com.ixroza.ant.osgi.DocumentedWSDL.DocumentedOperation;
import com.ixroza.ant.osgi.DocumentedWSDL.DocumentedParameter;
import com.ixroza.ant.osgi.DocumentedWSDL.DocumentedResponse;

import java.io.File;

import javax.activation.FileDataSource;

import org.junit.Test;

public class DocumentedWSDLTest {

  static File resource(String name) throws Exception {
    return new File(DocumentedWSDLTest.class.getResource(name).toURI());
  }

  @Test
  public void readsTheRestOperationsOfAnHttpBinding() throws Exception {
    DocumentedWSDL wsdl = DocumentedWSDL.readFrom(new FileDataSource(resource("orders.wsdl")));
    assertEquals("Order API", wsdl.getService().getTitle());
    assertEquals("/shop", wsdl.getService().getBasePath());

    DocumentedOperation[] operations = wsdl.getBinding().getOperations();
    assertEquals(2, operations.length);
    DocumentedOperation create = operations[0];
    DocumentedOperation get = operations[1];
    assertEquals("POST", create.getOperation().getHttpMethod());
    assertEquals("/orders", create.getOperation().getLocations().get(0));
    assertEquals("entity", create.getParameters()[0].getParameter().getType());
    assertEquals("GET", get.getOperation().getHttpMethod());
    assertEquals("/orders/{id}", get.getOperation().getLocations().get(0));
    assertEquals("Reads one order.", get.getDocumentation().getDescription());

    DocumentedParameter id = get.getParameters()[0];
    assertEquals("path", id.getParameter().getType());
    assertEquals("long", id.getType().getName());
    assertEquals("The order's id.", id.getDocumentation().getDescription());

    DocumentedResponse[] responses = get.getResponses();
    assertEquals(2, responses.length);
    assertEquals(Integer.valueOf(200), responses[0].getCode());
    assertEquals("string", responses[0].getType().getName());
    assertEquals(Integer.valueOf(404), responses[1].getCode());
    assertEquals("Not Found", responses[1].getMessage());
    assertEquals("No order has that id.", responses[1].getDescription());
  }

  @Test
  public void aSoapOnlyWsdlIsNoRestApi() throws Exception {
    assertNull(DocumentedWSDL.readFrom(new FileDataSource(resource("soap.wsdl"))));
  }

  @Test
  public void markdownBlocksDescribeTheApiAndItsOperations() throws Exception {
    DocumentedSwagger doc = DocumentedSwagger.readFrom(new FileDataSource(resource("petstore.json")));
    assertEquals("Pet Store", doc.getServiceName());
    assertTrue(doc.getDescription(), doc.getDescription().contains("A store of <strong>pets</strong>."));
    assertTrue(doc.getSwagger().getPaths().get("/pets/{id}").getGet().getDescription().contains("Reads one pet."));
    assertTrue(doc.getSwagger().getPaths().get("/pets/{id}").getDelete().getDescription().contains("Removes a pet for good."));

    String content = doc.getContent();
    assertTrue(content, content.contains("\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"integer\"}]"));
    assertTrue(content, content.contains("\"404\":{\"description\":\"No such pet\"}"));
    assertTrue(content, content.contains("\"definitions\":{\"Pet\""));
  }
}
