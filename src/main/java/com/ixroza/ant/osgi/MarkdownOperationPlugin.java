package com.ixroza.ant.osgi;

import com.ixroza.swagger.model.v2_0.ApiOperation;
import com.ixroza.swagger.model.v2_0.PathItem;
import com.ixroza.swagger.model.v2_0.Swagger;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.markdown4j.Markdown4jProcessor;
import org.markdown4j.Plugin;

/**
 * Markdown4j plugin for "operation" blocks: the block is rendered
 * to HTML and stored as the description of the matching operation
 * in the Swagger model.
 */
public class MarkdownOperationPlugin extends Plugin {
	private Swagger swagger;
	
	public MarkdownOperationPlugin(Swagger swagger) {
		super("operation");
		this.swagger = swagger;
	}

	/**
	 * Helper method to add swagger documentation to a specific ApiOperation.
	 * 
	 * @param operation the operation to be updated.
	 * @param lines the lines to be added for this path item.
	 * @param params the parameters configured for the method.
	 * @throws IOException
	 */
	protected void addDocumentation(ApiOperation operation, List<String> lines, Map<String, String> params) throws IOException {
		log("Adding documentation for [" + operation + "]");
		// A null operation is only logged. This happens when the method is not defined on the path
		// or no operation has the id.
		if (operation != null) {
			// Lines are rejoined with "\n" so the block is processed as one Markdown document.
			String html = new Markdown4jProcessor().process(StringUtils.join(lines, "\n"));
			operation.setDescription(html);
		}
	}

	protected void log(String message) {
		System.out.println(message);
	}

	/**
	 * Searches for the path item in the specified swagger bean model and updates the description
	 * of the operation selected by the "method" parameter.
	 * 
	 * @param path the path to search for.
	 * @param lines the lines to be added for this path item.
	 * @param params the parameters configured for the method.
	 * @throws IOException
	 */
	protected void processByPath(String path, List<String> lines, Map<String, String> params) throws IOException {
		if (path != null) {
			log("Processing path [" + path + "]");
			Map<String, PathItem> paths = swagger.getPaths();
			if (paths != null) {
				// Paths match by exact key. On a miss, every known path is logged. When the model
				// has no paths at all, nothing is logged.
				PathItem item = paths.get(path);
				
				if (item != null) {
					// The method is trimmed and compared case-insensitively. A value outside the
					// seven listed leaves every operation unchanged and logs nothing.
					String method = StringUtils.trimToNull(params.get("method"));
					if (method != null) {
						switch(method.toLowerCase()) {
							case "get" : addDocumentation(item.getGet(), lines, params); break;
							case "put" : addDocumentation(item.getPut(), lines, params); break;
							case "post" : addDocumentation(item.getPost(), lines, params); break;
							case "delete" : addDocumentation(item.getDelete(), lines, params); break;
							case "head" : addDocumentation(item.getHead(), lines, params); break;
							case "options" : addDocumentation(item.getOptions(), lines, params); break;
							case "patch" : addDocumentation(item.getPatch(), lines, params); break;
						}
					} else {
						log("Could not find method [" + params.get("method") + "] for path [" + path + "]");
					}
				} else {
					log("Could not find item for path [" + path + "]");
					for (String p : paths.keySet()) {
						log(" path [" + p + "]");
					}
				}
			}
		} else {
			log("No path specified, ignoring.");
		}
	}

	/**
	 * Searches for the operation item in the specified swagger bean model and updates its description.
	 * 
	 * @param name the name of the operation.
	 * @param lines the lines to be added for this operation.
	 * @param params the parameters configured for the method.
	 * @throws IOException
	 */
	protected void processByName(String name, List<String> lines, Map<String, String> params) throws IOException {
		addDocumentation(getOperationById(name), lines, params);
	}
	
	/**
	 * Returns the first operation whose id equals id. Paths are scanned in map order and, within a
	 * path, in the order get, put, post, delete, head, options, patch. id must be non-null; emit
	 * only passes trimmed, non-blank names.
	 */
	protected ApiOperation getOperationById(String id) {
		Map<String, PathItem> paths = swagger.getPaths();
		if (paths != null) {
			for (PathItem item : paths.values()) {
				if (item.getGet() != null && id.equals(item.getGet().getOperationId())) {
					return item.getGet();
				}
				if (item.getPut() != null && id.equals(item.getPut().getOperationId())) {
					return item.getPut();
				}
				if (item.getPost() != null && id.equals(item.getPost().getOperationId())) {
					return item.getPost();
				}
				if (item.getDelete() != null && id.equals(item.getDelete().getOperationId())) {
					return item.getDelete();
				}
				if (item.getHead() != null && id.equals(item.getHead().getOperationId())) {
					return item.getHead();
				}
				if (item.getOptions() != null && id.equals(item.getOptions().getOperationId())) {
					return item.getOptions();
				}
				if (item.getPatch() != null && id.equals(item.getPatch().getOperationId())) {
					return item.getPatch();
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Looks for a "path" entry in the params map and, if set, documents the operation at that path.
	 * Otherwise a "name" entry is used to find the operation by its id.
	 */
	public void emit(StringBuilder out, List<String> lines, Map<String, String> params) {
		try {
			// When both are given, "path" takes precedence over "name". Blank values count as
			// absent.
			String path = StringUtils.trimToNull(params.get("path"));
			
			if (path != null) {
				log("Processing path [" + path + "]");
				processByPath(path, lines, params);
			} else {
				String name = StringUtils.trimToNull(params.get("name"));
				
				if (name != null) {
					log("Processing operation [" + name + "]");
					processByName(name, lines, params);
				} else {
					log("No name or path specified, ignoring.");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
