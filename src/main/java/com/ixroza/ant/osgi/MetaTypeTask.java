/*
 * Ant task that turns documented .cfg files into OSGi metatype XML. execute gathers the files from
 * every nested configs fileset, has PropertyDocParser build an ObjectClassDefinition for each
 * readable file, and writes it to destDir as the definition id plus ".xml". writeMetatype builds
 * the document from the MessageFormat templates held in fields: printOCD fills an OCD element with
 * one AD element per attribute from printAttribute, and printDesignate adds a plain or factory
 * Designate. Each value placed in an attribute goes through escape, and any parse or write failure
 * ends the build with a BuildException.
 */
package com.ixroza.ant.osgi;

import java.io.File;
import java.io.FileWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.FileScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

/**
 * Generate the metatype xml file from the .cfg java-doc
 */
public class MetaTypeTask extends Task {
	/**
	 * Raw list of FileSet objects, one per nested configs element, in the order Ant adds them.
	 */
	private List dotcfgs = new ArrayList();
	private File dest;

	/**
	 * The templates nest: the document wraps the root, the root wraps the OCD then the Designate,
	 * and the OCD wraps its AD elements.
	 */
	private MessageFormat DocumentTemplate = new MessageFormat("<?xml version=\"1.0\" encoding=\"UTF-8\"?>{0}");
	private MessageFormat RootTemplate = new MessageFormat("<MetaData xmlns=\"http://www.osgi.org/xmlns/metatype/v1.0.0\">{0}{1}</MetaData>");
	private MessageFormat OCDTemplate = new MessageFormat("<OCD id=\"{0}\" name=\"{1}\" description=\"{2}\">{3}</OCD>");
	/**
	 * Argument 7 holds the optional min, max and required attributes and sits inside the start
	 * tag, while argument 6 holds the Option elements as content, so the indexes do not follow
	 * text order.
	 */
	private MessageFormat ADTemplate = new MessageFormat("<AD id=\"{0}\" type=\"{1}\" default=\"{2}\" name=\"{3}\" description=\"{4}\" cardinality=\"{5}\"{7}>{6}</AD>");
	private MessageFormat OptionTemplate = new MessageFormat("<Option label=\"{0}\" value=\"{1}\"/>");
	/**
	 * The same pid is used as both pid and ocdref; the factory form also repeats it as factoryPid.
	 */
	private MessageFormat DesignateTemplate = new MessageFormat("<Designate pid=\"{0}\"><Object ocdref=\"{0}\"/></Designate>");
	private MessageFormat FactoryDesignateTemplate = new MessageFormat("<Designate pid=\"{0}\" factoryPid=\"{0}\"><Object ocdref=\"{0}\"/></Designate>");
	
	public MetaTypeTask() {
	}

	public void addConfiguredConfigs(FileSet cfgs) {
		this.dotcfgs.add(cfgs);
	}

	/**
	 * Sets the directory that receives the generated metatype files.
	 */
	public void setDestDir(File dest) {
		this.dest = dest;
	}

	/**
	 * With no configs filesets nothing is done; files that are missing or unreadable are skipped
	 * without a message.
	 */
	public void execute() throws BuildException {
		if (!dotcfgs.isEmpty()) {
			List files = getFiles(dotcfgs);
			Iterator it = files.iterator();
			while (it.hasNext()) {
				File file = (File) it.next();
				if (file.exists() && file.canRead()) {
					try {
						PropertyDocParser parser = new PropertyDocParser();
						ObjectClassDefinition ocd = parser.parse(file);
						if (ocd != null) {
							// If setDestDir was never called, dest is null and File uses the name
							// alone, so the file lands in the working directory.
							File destination = new File(dest, ocd.getID() + ".xml");
							writeMetatype(ocd, destination);
						}
					} catch (Exception e) {
						throw new BuildException(e);
					}
				}
			}
		}
	}

	/**
	 * Concatenates the matches of each fileset in turn; a file matched by two filesets appears
	 * twice and is written twice.
	 */
	protected List getFiles(List filesets) {
		List results = new ArrayList();
		Iterator it = filesets.iterator();
		while (it.hasNext()) {
			FileSet fileset = (FileSet) it.next();
			results.addAll(getFiles(fileset));
		}

		return results;
	}

	protected List getFiles(FileSet fileset) {
		List result = new ArrayList();

		// The scanner returns paths relative to its base directory, so each one is joined back
		// onto getBasedir below.
		FileScanner scanner = fileset.getDirectoryScanner(getProject());
		String[] files = scanner.getIncludedFiles();

		for (int i = 0; i < files.length; i++) {
			log("Adding file " + files[i]);
			result.add(new File(scanner.getBasedir(), files[i]));
		}

		return(result);
	}

	/**
	 * The root is formatted first and then placed inside the XML declaration template, since the
	 * declaration template takes a single argument.
	 */
	protected void writeMetatype(ObjectClassDefinition ocd, File destination) throws Exception {
		log("Writing metatype info for [" + ocd.getID() + "]");

		Object[] rootParams = new Object[2];
		rootParams[0] = printOCD(ocd);
		rootParams[1] = printDesignate(ocd);

		StringBuffer root = new StringBuffer();
		RootTemplate.format(rootParams, root, null);
		StringBuffer document = new StringBuffer();
		DocumentTemplate.format(new Object[] {root.toString()}, document, null);
		FileWriter writer = new FileWriter(destination);
		writer.write(document.toString());
		writer.close();
	}

	protected String printOCD(ObjectClassDefinition ocd) {
		StringBuffer attrBuffer = new StringBuffer();
		// ALL requests both required and optional attribute definitions; entries with neither id
		// nor name come back null and are left out.
		AttributeDefinition[] attrs = ocd.getAttributeDefinitions(ObjectClassDefinition.ALL);
		for (AttributeDefinition attr : attrs) {
			String val = printAttribute(attr);
			if (val != null) {
				attrBuffer.append(val);
			}
		}

		Object[] OCDParams = new Object[4];
		OCDParams[0] = ocd.getID();
		// A blank name falls back to the id, so the OCD name attribute is never empty when an id
		// exists.
		OCDParams[1] = escape(emptyString(ocd.getName()) ? ocd.getID() : ocd.getName());
		OCDParams[2] = escape(ocd.getDescription());
		OCDParams[3] = attrBuffer.toString();

		StringBuffer ocdBuffer = new StringBuffer();
		OCDTemplate.format(OCDParams, ocdBuffer, null);
		return ocdBuffer.toString();
	}

	protected String printAttribute(AttributeDefinition attr) {
		if (attr.getID() == null && attr.getName() == null) {
			return null;
		}

		StringBuffer optionsBuffer = new StringBuffer();
		String[] labels = attr.getOptionLabels();
		String[] values = attr.getOptionValues();
		// Options are written only when labels and values are both present and equally long;
		// otherwise the AD has no Option children.
		if (labels != null && values != null && (labels.length == values.length)) {
			for (int i = 0; i < labels.length; i++) {
				OptionTemplate.format(new Object[] {escape(labels[i]), escape(values[i])}, optionsBuffer, null);
			}
		}

		StringBuffer extended = new StringBuffer();
		// Only ExtendedAttributeDefinition carries min, max and required; for example min "1", max
		// "10" and not required add min="1" max="10" required="false" to the tag.
		if (attr instanceof ExtendedAttributeDefinition) {
			ExtendedAttributeDefinition ext = (ExtendedAttributeDefinition) attr;
			if (!emptyString(ext.getMin())) {
				extended.append(" min=\"").append(escape(ext.getMin())).append('"');
			}
			if (!emptyString(ext.getMax())) {
				extended.append(" max=\"").append(escape(ext.getMax())).append('"');
			}
			// required="false" is written only when an attribute is optional; required ones leave
			// the attribute out.
			if (!ext.isRequired()) {
				extended.append(" required=\"false\"");
			}
		}

		Object[] ADParams = new Object[8];
		ADParams[0] = escape(emptyString(attr.getID()) ? "" : attr.getID());
		ADParams[1] = getType(attr.getType());
		// Only the first default value is written; a missing array, an empty array or a blank
		// first entry gives an empty default.
		ADParams[2] = escape(emptyString(attr.getDefaultValue()) ? "" : attr.getDefaultValue()[0]);
		ADParams[3] = escape(emptyString(attr.getName()) ? attr.getID() : attr.getName());
		ADParams[4] = escape(emptyString(attr.getDescription()) ? "" : attr.getDescription());
		// Cardinality is passed as a string so MessageFormat does not apply number formatting,
		// which would turn 1000 into "1,000".
		ADParams[5] = String.valueOf(attr.getCardinality());
		ADParams[6] = optionsBuffer.toString();
		ADParams[7] = extended.toString();

		StringBuffer attrBuffer = new StringBuffer();
		ADTemplate.format(ADParams, attrBuffer, null);
		return attrBuffer.toString();
	}

	protected String printDesignate(ObjectClassDefinition ocd) {
		StringBuffer designate = new StringBuffer();

		Object[] designateParams = new Object[1];
		designateParams[0] = ocd.getID();
		// Only an ExtendedObjectClassDefinition that reports isFactory gets the factory Designate;
		// every other definition gets the plain one.
		if ((ocd instanceof ExtendedObjectClassDefinition)
			&& (((ExtendedObjectClassDefinition) ocd).isFactory())) {
			FactoryDesignateTemplate.format(designateParams, designate, null);
		}
		else {
			DesignateTemplate.format(designateParams, designate, null);
		}

		return designate.toString();
	}

	/**
	 * Maps AttributeDefinition type constants to metatype type names; an unknown code falls back
	 * to "String".
	 */
	protected String getType(int type) {
		switch (type) {
			case AttributeDefinition.STRING:
				return "String";
			case AttributeDefinition.LONG:
				return "Long";
			case AttributeDefinition.INTEGER:
				return "Integer";
			case AttributeDefinition.SHORT:
				return "Short";
			case AttributeDefinition.CHARACTER:
				return "Char";
			case AttributeDefinition.BYTE:
				return "Byte";
			case AttributeDefinition.DOUBLE:
				return "Double";
			case AttributeDefinition.FLOAT:
				return "Float";
			case AttributeDefinition.BOOLEAN:
				return "Boolean";
			case AttributeDefinition.PASSWORD:
				return "Password";
			default:
				return "String";
		}
	}

	protected String escape(String value) {
		if (value == null) {
			return("");
		}

		// Double quotes become single quotes before XML escaping, so a value cannot close the
		// double-quoted attribute it is placed in; null becomes an empty string.
		return(StringEscapeUtils.escapeXml(value.replace("\"", "'")));
	}

	protected boolean emptyString(String str) {
		return (str == null || str.trim().length() == 0);
	}

	/**
	 * Looks only at the first element, so an array whose first entry is blank counts as empty even
	 * if later entries have text.
	 */
	protected boolean emptyString(String[] str) {
		return (str == null || str.length == 0 || emptyString(str[0]));
	}
}
