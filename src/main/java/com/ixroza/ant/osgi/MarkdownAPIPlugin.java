package com.ixroza.ant.osgi;

import com.ixroza.swagger.model.v2_0.ApiInfo;
import com.ixroza.swagger.model.v2_0.Swagger;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.markdown4j.Markdown4jProcessor;
import org.markdown4j.Plugin;

/**
 * Markdown4j plugin for "api" blocks: the block is rendered
 * to HTML and stored as the description of the Swagger API info.
 */
public class MarkdownAPIPlugin extends Plugin {
	private Swagger swagger;
	
	public MarkdownAPIPlugin(Swagger swagger) {
		super("api");
		this.swagger = swagger;
	}

	/**
	 * Renders the block lines to HTML and sets them as the API description.
	 */
	public void emit(StringBuilder out, List<String> lines, Map<String, String> params) {
		// A null or empty block leaves the description unchanged. Nothing is ever appended to out,
		// so the block renders no inline text.
		if (lines != null && !lines.isEmpty()) {
			try {
				ApiInfo info = swagger.getInfo();
				if (info == null) {
					info = new ApiInfo();
					swagger.setInfo(info);
				}
				String html = new Markdown4jProcessor().process(StringUtils.join(lines, "\n"));
				info.setDescription(html);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
