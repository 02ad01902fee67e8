/*
 * A JAX-RS resource fixture for WSDLGenerationTaskTest, offering path, query and entity parameters
 * on /orders; its methods do nothing.
 */
package com.ixroza.ant.osgi.ws;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

@Path("/orders")
public class OrderResource {
  @GET
  @Path("{id}")
  public String getOrder(@PathParam("id") long id) {
    return null;
  }

  @GET
  public String findOrders(@QueryParam("status") String status) {
    return null;
  }

  @POST
  public void createOrder(String order, @Context UriInfo uri) {
  }
}
