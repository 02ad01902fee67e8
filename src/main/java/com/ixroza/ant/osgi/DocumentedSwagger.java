/*
 * Wraps a Swagger model parsed from JSON together with the name of its source, and derives page
 * and display names from the model's info block. readFrom parses through one lazily built Jackson
 * mapper shared by all instances. For file sources it also runs a sibling Markdown file through a
 * processor whose plugins are given the parsed model.
 */
package com.ixroza.ant.osgi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.ixroza.swagger.model.v2_0.Swagger;

import java.io.File;

import javax.activation.DataSource;
import javax.activation.FileDataSource;

import org.apache.commons.io.FilenameUtils;
import org.markdown4j.Markdown4jProcessor;
import org.markdown4j.Plugin;

public class DocumentedSwagger {
	
	private static ObjectMapper mapper;
	private Swagger swagger;
	private String filename;
	
	protected DocumentedSwagger (Swagger swagger, String file) {
		this.swagger = swagger;
		this.filename = file;
	}
	
	public Swagger getSwagger() {
		return swagger;
	}
	
	public String getServiceName() {
		return swagger.getInfo().getTitle();
	}
	
	public String getPageName() {
		// Only spaces are replaced, e.g. title "Order Service" gives swagger-Order_Service.html.
		return "swagger-" + getServiceName().replaceAll (" ", "_") + ".html";
	}
	
	public String getSwaggerFile() {
		return filename;
	}
	
	public String getDescription() {
		return swagger.getInfo().getDescription();
	}
	
	/**
	 * Built on first use and kept in a static field. The later inclusion setting replaces the
	 * earlier one, and NON_EMPTY leaves out null as well as empty values when writing.
	 */
	protected static ObjectMapper getMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
			mapper.setAnnotationIntrospector (new JacksonAnnotationIntrospector ());
			mapper.setSerializationInclusion (JsonInclude.Include.NON_NULL);
			mapper.setSerializationInclusion (JsonInclude.Include.NON_EMPTY);
		}
		return mapper;
	}
	
	public String getContent() throws JsonProcessingException {
		return getMapper().writeValueAsString (swagger);
	}
	
	public static DocumentedSwagger readFrom (DataSource source) throws Exception {
		Swagger swagger = getMapper().readValue(source.getInputStream(), Swagger.class);
		if (swagger != null) {
			if (source instanceof FileDataSource) {
				File file = ((FileDataSource) source).getFile();
				// For example, orders.json looks for orders.md in the same directory; with no such
				// file the model is returned as parsed.
				File md = new File (file.getParentFile(), FilenameUtils.getBaseName (file.getName()) + ".md");
				if (md.exists()) {
					Markdown4jProcessor processor =
							new Markdown4jProcessor().registerPlugins (new Plugin[] { new MarkdownAPIPlugin (swagger), new MarkdownOperationPlugin (swagger) });
					processor.process(md);
				}
			}
			return new DocumentedSwagger (swagger, source.getName());
		}
		// Reached when the JSON parses to a null model.
		return null;
	}
}
