/*
 * Runs BundleInfoTask over four bundles and one support bundle and checks the site it writes: the
 * index and the bundle, package, service, properties, license, validation and API pages. It also
 * checks how AttributeString splits manifest header values. The bundles are built so that each
 * page has something to find. Bundles a and b import each other's packages, and c imports a
 * package no bundle exports. Services are offered and used through headers and through Spring or
 * Blueprint files.
 */
package com.ixroza.ant.osgi;

import static com.ixroza.ant.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleInfoTaskTest {
  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  static Map<String, String> map(String... pairs) {
    // A LinkedHashMap keeps the pairs in the order given, so headers and entries are written in
    // that order; the arguments must come as name, value pairs.
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (int i = 0; i < pairs.length; i += 2) {
      result.put(pairs[i], pairs[i + 1]);
    }
    return result;
  }

  @Test
  public void writesTheSiteOfASetOfBundles() throws Exception {
    File bundles = temp.newFolder("bundles");
    File support = temp.newFolder("support");
    // Bundle a exports com.ixroza.a and imports com.ixroza.b in a quoted range. It publishes
    // com.ixroza.a.Api through a Spring osgi:service, references com.ixroza.b.Service through
    // Blueprint, declares a metatype OCD and carries the orders.wsdl test resource.
    jar(new File(bundles, "a.jar"),
        map("Bundle-SymbolicName", "com.ixroza.a", "Bundle-Version", "1.0.0", "Bundle-Name", "Bundle A",
            "Bundle-License", "http://www.apache.org/licenses/LICENSE-2.0",
            "Export-Package", "com.ixroza.a;version=1.0.0", "Import-Package", "com.ixroza.b;version=\"[1.0,2.0)\""),
        map("META-INF/spring/context.xml",
            "<beans xmlns='http://www.springframework.org/schema/beans' xmlns:osgi='http://www.springframework.org/schema/osgi'>"
            + "<osgi:service interface='com.ixroza.a.Api' ref='api'/></beans>",
            "META-INF/spring/blueprint.xml",
            "<blueprint xmlns='http://www.osgi.org/xmlns/blueprint/v1.0.0'>"
            + "<reference id='b' interface='com.ixroza.b.Service'/></blueprint>",
            "OSGI-INF/metatype/a.xml",
            "<MetaData xmlns='http://www.osgi.org/xmlns/metatype/v1.0.0'>"
            + "<OCD id='com.ixroza.a.config' name='A settings'>"
            + "<AD id='timeout' type='Integer' default='30' name='Timeout' description='Seconds to wait'/></OCD>"
            + "<Designate pid='com.ixroza.a.config'><Object ocdref='com.ixroza.a.config'/></Designate></MetaData>",
            "META-INF/apis/orders.wsdl", read(new File(getClass().getResource("orders.wsdl").toURI()))));
    // Bundle b exports the package that a imports and imports a's package in turn, which closes
    // the bundle cycle that validation.html reports; its symbolic name carries a singleton
    // directive.
    jar(new File(bundles, "b.jar"),
        map("Bundle-SymbolicName", "com.ixroza.b;singleton:=true", "Bundle-Version", "1.0.0",
            "Export-Package", "com.ixroza.b;version=1.0.0", "Import-Package", "com.ixroza.a",
            "Export-Service", "com.ixroza.b.Service"), map());
    // Bundle c imports a package that no bundle exports, and it imports com.ixroza.b.Service while
    // importing nothing from com.ixroza.b, so it is reported twice.
    jar(new File(bundles, "c.jar"),
        map("Bundle-SymbolicName", "com.ixroza.c", "Bundle-Version", "1.0.0",
            "Import-Package", "com.ixroza.a, com.ixroza.missing;version=1.0", "Import-Service", "com.ixroza.b.Service"), map());
    // Bundle d reaches com.ixroza.b through Require-Bundle, which the assertions below expect to
    // satisfy its service import.
    jar(new File(bundles, "d.jar"),
        map("Bundle-SymbolicName", "com.ixroza.d", "Bundle-Version", "1.0.0",
            "Require-Bundle", "com.ixroza.b", "Import-Service", "com.ixroza.b.Service"), map());
    // The support bundle is not counted among the bundles (the index shows 4), but its license
    // still appears in licenses.html.
    jar(new File(support, "lib.jar"),
        map("Bundle-SymbolicName", "org.example.lib", "Bundle-Version", "2.0.0",
            "Bundle-License", "http://opensource.org/licenses/mit-license.php"), map());
    // The folder names contain spaces, so the task's file handling must not depend on paths
    // without spaces.
    File dest = temp.newFolder("the site");
    File sources = temp.newFolder("bundle sources");
    // The source of Api, under a folder named for bundle a, is what produces
    // services/com/ixroza/a/Api.html.
    write(new File(sources, "com.ixroza.a/src/com/ixroza/a/Api.java"), "package com.ixroza.a;\n/** The API of a. */\npublic interface Api {}\n");

    Project project = project(temp.getRoot());
    BundleInfoTask task = new BundleInfoTask();
    task.setProject(project);
    task.setDest(dest.getPath());
    task.setVersion("7.1");
    task.setSrcdir(sources.getPath());
    task.addConfiguredBundles(fileset(project, bundles, "*.jar"));
    task.addConfiguredSupportBundles(fileset(project, support, "*.jar"));
    task.addConfiguredSwagger(fileset(project, new File(getClass().getResource("petstore.json").toURI()).getParentFile(), "petstore.json"));
    task.execute();
    // Checked before any page is read: the task must have closed every file it wrote under dest.
    assertEquals(List.of(), openFiles(dest));
    assertTrue(new File(dest, "services/com/ixroza/a/Api.html").exists());

    String index = read(new File(dest, "index.html"));
    assertTrue(index, index.contains("<a href='bundles.html'>Bundles</a></td><td>4</td>"));

    String bundlesPage = read(new File(dest, "bundles.html"));
    assertTrue(bundlesPage, bundlesPage.contains("<a href='bundle-com.ixroza.a.html'>Bundle A</a></td><td>com.ixroza.a</td><td>1.0.0</td>"));

    String a = read(new File(dest, "bundle-com.ixroza.a.html"));
    // The import range is shown without the quotes it has in the manifest header.
    assertTrue(a, a.contains("<a href='package-com.ixroza.b.html'>com.ixroza.b</a> version=[1.0,2.0)"));
    assertTrue(a, a.contains("<a href='package-com.ixroza.a.html'>com.ixroza.a</a> version=1.0.0"));
    assertTrue(a, a.contains("<a href='service-com.ixroza.a.Api.html'>com.ixroza.a.Api</a>"));
    assertTrue(a, a.contains("<a href='service-com.ixroza.b.Service.html'>com.ixroza.b.Service</a>"));

    String service = read(new File(dest, "service-com.ixroza.b.Service.html"));
    assertTrue(service, service.matches("(?s).*Providers.*bundle-com.ixroza.b.html.*Consumers.*bundle-com.ixroza.a.html.*"));

    String pkg = read(new File(dest, "package-com.ixroza.b.html"));
    assertTrue(pkg, pkg.matches("(?s).*Exported by.*bundle-com.ixroza.b.html.*Imported by.*bundle-com.ixroza.a.html.*"));

    String properties = read(new File(dest, "properties-com.ixroza.a.config.html"));
    assertTrue(properties, properties.contains("<td>timeout</td><td>Timeout</td><td>Integer</td>"));
    assertTrue(properties, properties.contains("<td>30</td><td>Seconds to wait</td>"));
    assertTrue(read(new File(dest, "properties.html")).contains("<a href='properties-com.ixroza.a.config.html'>A settings</a>"));

    String licenses = read(new File(dest, "licenses.html"));
    assertTrue(licenses, licenses.contains("<a href='http://opensource.org/licenses/mit-license.php'>MIT License</a>"));

    String validation = read(new File(dest, "validation.html"));
    assertTrue(validation, validation.contains("Bundle cycle detected"));
    assertTrue(validation, validation.contains("com.ixroza.c</a> is missing exports for the following imports:</h3><ul><li>com.ixroza.missing;version=\"1.0\"</li>"));
    assertTrue(validation, validation.contains("com.ixroza.c</a> is missing imports for the following services:</h3><ul><li>com.ixroza.b.Service</li>"));
    // d's Require-Bundle on b counts as providing com.ixroza.b, so d has no missing entries.
    assertFalse(validation, validation.contains("com.ixroza.d</a> is missing"));

    String apis = read(new File(dest, "wsdls.html"));
    assertTrue(apis, apis.contains("<a href='api-urn_orders-OrderService.html'>Order API</a>"));
    assertTrue(apis, apis.contains("<a href='swagger-Pet_Store.html'>Pet Store</a>"));
    String api = read(new File(dest, "api-urn_orders-OrderService.html"));
    assertTrue(api, api.contains("<h2>GET /orders/{id}</h2>"));
    assertTrue(api, api.contains("<h2>POST /orders</h2>"));
    assertTrue(api, api.contains("<tr><td>id</td><td>path</td><td>long</td><td>The order's id.</td></tr>"));
    assertTrue(api, api.contains("<h1>Order API</h1>\n<p>Base path: /shop</p>"));
    assertTrue(api, api.contains("<tr><td>200</td><td>OK</td><td>Success</td><td>string</td></tr>"));
    assertTrue(api, api.contains("<tr><td>404</td><td>Not Found</td><td>No order has that id.</td>"));
    assertTrue(api, api.contains("<tr><td></td><td>Refused</td><td>The order is not taken.</td><td></td></tr>"));
    assertTrue(api, api.contains("<tr><td>200</td><td>OK</td><td>Success</td><td>receipt lines:lines</td></tr>"));
    // The exported WSDL keeps the operation location as an attribute value.
    assertTrue(read(new File(dest, "api-urn_orders-OrderService.wsdl")).contains("location=\"/orders/{id}\""));
    String swagger = read(new File(dest, "swagger-Pet_Store.html"));
    assertTrue(swagger, swagger.contains("A store of <strong>pets</strong>."));
    assertTrue(swagger, swagger.contains("Reads one pet."));
    assertTrue(swagger, swagger.contains("Removes a pet for good."));
    // The same Swagger description is expected both as rendered markup and in escaped form.
    assertTrue(swagger, swagger.contains("A store of &lt;strong>pets&lt;/strong>."));
  }

  @Test
  public void attributeValuesKeepQuotedCommas() {
    // The quoted range holds a comma that must not split the clause, so the three clauses begin
    // with com.ixroza.a, com.ixroza.b and com.ixroza.c.
    List<AttributeString> values = AttributeString.parseValue(
        "com.ixroza.a;version=\"[1.0,2.0)\";resolution:=optional,com.ixroza.b,com.ixroza.c;version=1.1");
    assertEquals(3, values.size());
    assertEquals("com.ixroza.a", values.get(0).getString());
    assertEquals("[1.0,2.0)", values.get(0).getAttribute("version"));
    // The directive's key keeps its trailing colon, since "resolution:=optional" is split at the
    // "=".
    assertEquals("optional", values.get(0).getAttribute("resolution:"));
    assertEquals("com.ixroza.b", values.get(1).getString());
    assertEquals("1.1", values.get(2).getAttribute("version"));
  }
}
