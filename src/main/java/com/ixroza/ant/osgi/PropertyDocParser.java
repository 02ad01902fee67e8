/*
 * Builds an OSGi metatype ObjectClassDefinition from a properties-style configuration file whose
 * "##" comment lines document it. parse turns the file into tokens, Parser rebuilds them into
 * trimmed text chunks plus comment and tag events, and a chain of ParserHandler states, each
 * returning the next state, fills one shared SimpleObjectClassDefinition and its
 * SimpleAttributeDefinitions. The first "##" block describes the object class, and each later
 * block describes the attribute whose "key=value" line follows it. Inside a block, "@tag value"
 * lines set named fields. The PID is taken from the file name.
 */
package com.ixroza.ant.osgi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.osgi.service.metatype.AttributeDefinition;
import org.osgi.service.metatype.ObjectClassDefinition;

public class PropertyDocParser {

	/**
	 * Suffix stripped from the data source name to form the PID.
	 */
	private static final String DEFAULT_SUFFIX = ".cfg";
	
	public ObjectClassDefinition parse(File file) throws Exception {
		// The file data source reports the bare file name, without its directory, so the PID is
		// derived from that name.
		return parse(new DataHandler(new FileDataSource(file)));
	}
	
	public ObjectClassDefinition parse(DataHandler handler) throws Exception {
		
		SimpleObjectClassDefinition ocd = new SimpleObjectClassDefinition();
		// For example, "mail.cfg" gives the id "mail"; a factory tag found later in the file
		// replaces this id.
		ocd.id = getPID(handler.getName());
		
		InputStream istrm = handler.getInputStream();
		StreamTokenizer tokens = 
			new StreamTokenizer(
					new BufferedReader(
							new InputStreamReader(
									istrm)));
		
		// Line ends must be tokens because they delimit text chunks and because a blank line
		// closes a comment block.
		tokens.eolIsSignificant(true);
		// The space becomes its own token so Parser can drop leading spaces and keep inner ones,
		// while tabs stay default whitespace and vanish. The '/', '"' and '\'' characters lose
		// their default comment and quote roles, so they pass through as plain characters.
		tokens.ordinaryChar(' ');
		tokens.ordinaryChar('"');
		tokens.ordinaryChar('.');
		tokens.ordinaryChar(':');
		tokens.ordinaryChar('/');
		tokens.ordinaryChar('(');
		tokens.ordinaryChar(')');
		tokens.ordinaryChar('\'');
		tokens.ordinaryChar('$');
		tokens.ordinaryChar('{');
		tokens.ordinaryChar('}');
		tokens.ordinaryChar('_');
		tokens.ordinaryChar('-');
		tokens.ordinaryChar('&');
		tokens.ordinaryChar('^');
		tokens.ordinaryChar('%');
		tokens.ordinaryChar('!');
		tokens.ordinaryChar(',');
		tokens.ordinaryChar('?');
		// ordinaryChars clears number parsing for the digits, and wordChars then makes them part
		// of words. As a result "1.0" arrives as word "1", '.', word "0" and is rebuilt verbatim
		// instead of as a double.
		tokens.ordinaryChars('0', '9');
		tokens.wordChars('0', '9');
		
		Parser parser = new Parser(ocd);
		
		// The stream is closed even when a handler throws.
		try {
			return parser.parse(tokens);
		} finally {
			istrm.close();
		}
	}
	
	/**
	 * "foo.cfg" gives "foo", and any other name is returned unchanged; the match is
	 * case-sensitive, so "foo.CFG" keeps its suffix.
	 */
	protected String getPID(String name) {
		if (name.endsWith(DEFAULT_SUFFIX)) 
			return name.substring(0,name.length() - DEFAULT_SUFFIX.length());
		return name;
	}
	
	/**
	 * Matching ignores case, and an unrecognised value leaves the type as it was, which is STRING
	 * by default.
	 */
	protected void setAttributeType(SimpleAttributeDefinition attr, String value) {
		if (value.equalsIgnoreCase("integer") || value.equalsIgnoreCase("int")) {
			attr.type = AttributeDefinition.INTEGER;
		} else if (value.equalsIgnoreCase("boolean") || value.equalsIgnoreCase("bool")) {
			attr.type = AttributeDefinition.BOOLEAN;
		} else if (value.equalsIgnoreCase("byte")) {
			attr.type = AttributeDefinition.BYTE;
		} else if (value.equalsIgnoreCase("float")) {
			attr.type = AttributeDefinition.FLOAT;
		} else if (value.equalsIgnoreCase("double")) {
			attr.type = AttributeDefinition.DOUBLE;
		} else if (value.equalsIgnoreCase("long")) {
			attr.type = AttributeDefinition.LONG;
		} else if (value.equalsIgnoreCase("short")) {
			attr.type = AttributeDefinition.SHORT;
		} else if (value.equalsIgnoreCase("string")) {
			attr.type = AttributeDefinition.STRING;
		} else if (value.equalsIgnoreCase("password")) {
			attr.type = AttributeDefinition.PASSWORD;
		}
	}
	
	/**
	 * "1" maps to 0, the metatype value for a single non-array value. Any other integer is stored
	 * as given, so "5" stays 5 and "-3" stays -3. Blank or non-numeric input leaves the
	 * cardinality unchanged.
	 */
	protected void setAttributeCardinality(SimpleAttributeDefinition attr, String cardinality) {
		if (cardinality == null || cardinality.trim().length() == 0) return;
		
		if (cardinality.equalsIgnoreCase("1")) {
			attr.cardinality = 0;
		} else {
			try {
				attr.cardinality = Integer.parseInt(cardinality);
			} catch (NumberFormatException e) {}
		}
	}
	
	/**
	 * The first word becomes the label and the trimmed rest becomes the value, so "1 One item"
	 * gives label "1" and value "One item". A single word such as "red" is used for both.
	 */
	protected void setAttributeOption(SimpleAttributeDefinition attr, String value) {
		int index = value.indexOf(' ');
		if (index == -1)
			attr.addOption(value,value);
		else {
			String optionName = value.substring(0,index);
			String optionValue = value.substring(index);
			if (optionValue != null) {
				optionValue = optionValue.trim();
			}
			attr.addOption(optionName,optionValue);
		}
	}
	
	/**
	 * Mutable attribute that handler states fill through direct field writes; by default it is a
	 * required, single STRING value with no options.
	 */
	private class SimpleAttributeDefinition implements ExtendedAttributeDefinition {
		
		private int cardinality = 0;
		private String[] defaultValue;
		private String description;
		private String id;
		private String name;
		private String min;
		private String max;
		private boolean required = true;
		private String[] optionLabels;
		private String[] optionValues;
		private int type = AttributeDefinition.STRING;
		
		/**
		 * Grows the parallel label and value arrays by one so entry i of each stays paired. Both
		 * arrays are null together or set together, since only this method assigns them.
		 */
		public void addOption(String name, String value) {
			if (optionLabels == null && optionValues == null) {
				optionLabels = new String[] {name};
				optionValues = new String[] {value};
			} else {
				String[] newLabels = new String[optionLabels.length+1];
				String[] newOptions = new String[optionValues.length+1];
				System.arraycopy(optionLabels, 0, newLabels, 0, optionLabels.length);
				System.arraycopy(optionValues, 0, newOptions, 0, optionValues.length);
				newLabels[newLabels.length-1] = name;
				newOptions[newOptions.length-1] = value;
				this.optionLabels = newLabels;
				this.optionValues = newOptions; 
			}
		}
			
		public int getCardinality() {
			return cardinality;
		}

		public String[] getDefaultValue() {
			return defaultValue;
		}

		public String getDescription() {
			return description;
		}

		public String getID() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String[] getOptionLabels() {
			return optionLabels;
		}

		public String[] getOptionValues() {
			return optionValues;
		}
		
		public int getType() {
			return type;
		}
		
		public String validate(String value) {
			return null;
		}
		
		public String getMax() {
			return max;
		}
		
		public String getMin() {
			return min;
		}
		
		public boolean isRequired() {
			return required;
		}
		
	}
	
	/**
	 * Holds the object-class fields and the attributes in the order the handlers added them.
	 */
	private class SimpleObjectClassDefinition implements ExtendedObjectClassDefinition  {
		
		/**
		 * Names of attributes whose descriptions serve as fallbacks when no name or description
		 * tag was parsed.
		 */
		private static final String OCD_NAME_ATTR = "com.ixroza.internal.name";
		private static final String OCD_DESCRIPTION_ATTR = "com.ixroza.internal.desc";
		
		private String name;
		private String description;
		private String id;
		private boolean factory = false;
		
		private List attributeDefinitions = new ArrayList();
		
		public void addAttribute(AttributeDefinition attr) {
			attributeDefinitions.add(attr);
		}
		
		public SimpleObjectClassDefinition() {}
		
		/**
		 * An unknown filter value returns null rather than an empty array. REQUIRED keeps
		 * attributes whose isRequired is true, OPTIONAL keeps those where it is false, and ALL
		 * keeps every one. Every stored attribute must implement ExtendedAttributeDefinition, or
		 * the cast fails.
		 */
		public AttributeDefinition[] getAttributeDefinitions(int filter) {
			switch (filter) {
			case OPTIONAL:
				break;
			case REQUIRED:
				break;
			case ALL:
				break;
			default:
				return null;
			}
			List result = new ArrayList();
			for (Iterator it = attributeDefinitions.iterator(); it.hasNext(); ) {
				ExtendedAttributeDefinition attr = (ExtendedAttributeDefinition) it.next();
				if (filter == ALL || attr.isRequired() == (filter == REQUIRED)) {
					result.add(attr);
				}
			}
			return (AttributeDefinition[])result.toArray(new AttributeDefinition[result.size()]);
		}
		
		public String getDescription() {
			if (this.description != null) return this.description;
			return getAttributeValue(OCD_DESCRIPTION_ATTR);
		}
		
		public String getID() {
			return this.id;
		}
		
		public InputStream getIcon(int size) throws IOException {
			return null;
		}
		
		public String getName() {
			if (this.name != null) return this.name;
			return getAttributeValue(OCD_NAME_ATTR);
		}
		
		/**
		 * Returns the description of the first attribute whose name matches exactly, skipping null
		 * entries and unnamed attributes, or null if none matches.
		 */
		protected String getAttributeValue(String name) {
			Iterator it = attributeDefinitions.iterator();
			while (it.hasNext()) {
				AttributeDefinition attr = (AttributeDefinition)it.next();
				if (attr == null || attr.getName() == null) continue;
				if (attr.getName().equals(name)) return attr.getDescription();
			}
			return null;
		}
		
		public boolean isFactory() {
			return this.factory;
		}
		
	}
	
	/**
	 * Base state that ignores every event and returns itself, so subclasses override only the
	 * events that move the parse forward. Parser replaces its current handler with whatever each
	 * call returns.
	 */
	private class ParserHandler {
		
		public ParserHandler documentStarted(StreamTokenizer tokens) throws Exception { return this; }
		public ParserHandler documentEnded(StreamTokenizer tokens) throws Exception { return this; }
		public ParserHandler propertyStarted(StreamTokenizer tokens) throws Exception { return this; }
		public ParserHandler propertyEnded(StreamTokenizer tokens) throws Exception { return this; }
		public ParserHandler commentStarted(StreamTokenizer tokens) throws Exception { return this; }
		public ParserHandler commentEnded(StreamTokenizer tokens) throws Exception { return this; }
		public ParserHandler text(String text, StreamTokenizer tokens) throws Exception { return this; }
	}
	
	private class Parser {
		
		private SimpleObjectClassDefinition ocd;
		
		public Parser(SimpleObjectClassDefinition ocd) {
			this.ocd = ocd;
		}
		
		public ObjectClassDefinition parse(StreamTokenizer tokens) throws Exception {			
			ParserHandler handler = new WaitForObjectDocs(ocd);
			
			handler = handler.documentStarted(tokens);
			
			// line collects the current source line. value joins consecutive lines with single
			// spaces until a flush hands it to the handler as one trimmed text.
			StringBuffer line = new StringBuffer();
			StringBuffer value = new StringBuffer();
			
			boolean commentBlock = false;
			boolean commentLine = false;
			
			// Previous meaningful token, 0 before the first; skipped leading spaces do not update
			// it.
			int last = 0;
			
			for (int token = tokens.nextToken(); token != StreamTokenizer.TT_EOF; token = tokens.nextToken()) {
				switch (token) {
				case StreamTokenizer.TT_EOL:
					if (line.length() > 0) {
						if (value.length() > 0) {
							value.append(' ').append(line);
						} else {
							value.append(line);
						}
						line = new StringBuffer();
					}
					// Comment lines keep accumulating so a multi-line description arrives as one
					// text. A plain line, or a blank line after comment lines, flushes it.
					if (!commentLine || last == StreamTokenizer.TT_EOL) {
						if (value.length() > 0) {
							handler = handler.text(value.toString().trim(), tokens);
							value = new StringBuffer();
						}
					}
					// Two line ends in a row, i.e. a blank line, close the open comment block.
					if (commentBlock && last == StreamTokenizer.TT_EOL) {
						commentBlock = false;
						handler = handler.propertyEnded(tokens);
						handler = handler.commentEnded(tokens);
					}
					commentLine = false;
					break;
				case '@':
					// '@' opens a tag only as the first non-space character of a comment line.
					// Anywhere else it falls through to the cases below and is kept literally.
					if (commentLine && line.length() <= 0) {
						if (value.length() > 0) {
							handler = handler.text(value.toString().trim(), tokens);
							handler = handler.propertyEnded(tokens);
							value = new StringBuffer();
						}
						handler = handler.propertyStarted(tokens);
						break;
					}
				case '=':
				case '"':
				case '\'':
				case ':':
				case ',':
				case '.':
				case '%':
				case '^':
				case '&':
				case '(':
				case ')':
				case '_':
				case '-':
				case '/':
				case '{':
				case '}':
				case '$':
				case '!':
				case '?':
					line.append((char)token);
					break;
				case StreamTokenizer.TT_NUMBER:
					line.append((int)tokens.nval);
					break;
				case StreamTokenizer.TT_WORD:
					// A word first on a line while a block is open means a plain line directly
					// follows comment lines. The pending comment text is flushed and the block
					// closed before the word is kept.
					if (last == StreamTokenizer.TT_EOL && commentBlock) {
						if (value.length() > 0) {
							handler = handler.text(value.toString().trim(), tokens);
							handler = handler.propertyEnded(tokens);
							value = new StringBuffer();
						}
						commentBlock = false;
						handler = handler.commentEnded(tokens);
					}
					line.append(tokens.sval);
					break;
				case ' ':
					if (line.length() > 0) {
						line.append(' ');
						break;
					}
					// Restoring token to last keeps last unchanged, so in "  ## x" the first '#'
					// still sees the line end as its predecessor.
					token = last; // ignore;
					break;
				// The first '#' of a line is dropped, and a second one directly after it marks a
				// comment line, opening a block if none is open. A line such as "# text" is
				// therefore plain text with its '#' removed, and any later '#' is kept.
				case '#':
					if (line.length() == 0 && last == '#') {
						commentLine = true;
						if (!commentBlock) {
							commentBlock = true;
							handler = handler.commentStarted(tokens);
						} 
						break;
					} else if (last == 0 || last == StreamTokenizer.TT_EOL) {
						// Ignore, this is leading #
						break;
					}
					line.append('#');
					break;
				default:
					line.append((char)token);
					break;
				}
				
				last = token;
			}
			
			// Final flush for input that does not end with a newline.
			if (line.length() > 0) value.append(line);
			if (value.length() > 0) handler = handler.text(value.toString().trim(), tokens);
						
			// Only WaitForAttributeInfos acts here, adding the attribute of a tagged block that
			// ends the file; the returned state is not used.
			handler.documentEnded(tokens);
			
			return ocd;
		}
	}
	
	/**
	 * Initial state: free text becomes the object description, the first tag switches to
	 * WaitForObjectInfos, and the end of the block moves on to attribute docs with a fresh
	 * attribute.
	 */
	private class WaitForObjectDocs extends ParserHandler {
		
		private SimpleObjectClassDefinition ocd;
		
		public WaitForObjectDocs(SimpleObjectClassDefinition ocd) throws Exception {
			this.ocd = ocd;
		}
		
		public ParserHandler commentEnded(StreamTokenizer tokens) {
			return new WaitForAttributeDocs(ocd, new SimpleAttributeDefinition());
		}
		
		public ParserHandler text(String text, StreamTokenizer tokens) {
			// Each text overwrites the previous one, so only the last chunk before a tag or block
			// end survives.
			ocd.description = text;
			return this;
		}
		
		public ParserHandler propertyStarted(StreamTokenizer tokens) {
			return new WaitForObjectInfos(ocd);
		}
		
	}
	
	private class WaitForObjectInfos extends ParserHandler {
		
		private SimpleObjectClassDefinition ocd;
		
		public WaitForObjectInfos(SimpleObjectClassDefinition ocd) {
			this.ocd = ocd;
		}
		
		public ParserHandler commentEnded(StreamTokenizer tokens) {
			return new WaitForAttributeDocs(ocd, new SimpleAttributeDefinition()) ;
		}
		
		/**
		 * Text is split at its first space into key and value. "factory com.x.Mail" replaces the
		 * file-derived id with "com.x.Mail" and marks the class as a factory. Unknown keys and
		 * text without a space are ignored.
		 */
		public ParserHandler text(String text, StreamTokenizer tokens) {
			int index = text.indexOf(' ');
			if (index != -1) {
				String name = text.substring(0,index);
				String value = text.substring(index+1);
				if (name.equalsIgnoreCase("name")) {
					ocd.name = value;
				} else if (name.equalsIgnoreCase("description")) {
					ocd.description = value;
				} else if (name.equalsIgnoreCase("factory")) {
					ocd.id = value;
					ocd.factory = true;
				}
			}
			return this;
		}
		
	}
	
	private class WaitForAttributeDocs extends ParserHandler {
		
		private SimpleObjectClassDefinition ocd;
		private SimpleAttributeDefinition attr;
		
		public WaitForAttributeDocs(SimpleObjectClassDefinition ocd, SimpleAttributeDefinition attr) {
			this.ocd = ocd;
			this.attr = attr;
		}
		
		public ParserHandler commentEnded(StreamTokenizer tokens) {
			// The attribute is stored when its block ends, before its key=value line is read, so
			// WaitForPropertyValue fills in id and default on the object already in the list.
			ocd.addAttribute(attr);
			return new WaitForPropertyValue(ocd, attr);
		}
		
		public ParserHandler text(String text, StreamTokenizer tokens) {
			attr.description = text;
			return this;
		}
		
		public ParserHandler propertyStarted(StreamTokenizer tokens) {
			return new WaitForAttributeInfos(ocd, attr);
		}
		
	}
	
	private class WaitForAttributeInfos extends ParserHandler {
		
		private SimpleObjectClassDefinition ocd;
		private SimpleAttributeDefinition attr;
		
		public WaitForAttributeInfos(SimpleObjectClassDefinition ocd, SimpleAttributeDefinition attr) {
			this.ocd = ocd;
			this.attr = attr;
		}
		
		public ParserHandler commentEnded(StreamTokenizer tokens) {
			ocd.addAttribute(attr);
			return new WaitForPropertyValue(ocd, attr);
		}
		
		public ParserHandler documentEnded(StreamTokenizer tokens) throws Exception {
			ocd.addAttribute(attr);
			return null;
		}
		
		public ParserHandler text(String text, StreamTokenizer tokens) {
			int index = text.indexOf(' ');
			if (index != -1) {
				String name = text.substring(0,index);
				String value = text.substring(index+1);
				if (name.equalsIgnoreCase("name")) {
					attr.name = value;
				} else if (name.equalsIgnoreCase("description")) {
					attr.description = value;
				} else if (name.equalsIgnoreCase("type")) {
					setAttributeType(attr,value);
				} else if (name.equalsIgnoreCase("option")) {
					setAttributeOption(attr, value);
				} else if (name.equalsIgnoreCase("cardinality")) {
					setAttributeCardinality(attr, value);
				} else if (name.equalsIgnoreCase("max")) {
					attr.max = value;
				} else if (name.equalsIgnoreCase("min")) {
					attr.min = value;
				} else if (name.equalsIgnoreCase("required")) {
					// Only "true", ignoring case, gives true; any other value, e.g. "yes", makes
					// the attribute optional.
					attr.required = Boolean.parseBoolean(value);
				}
			}
			return this;
		}
		
	}
	
	private class WaitForPropertyValue extends ParserHandler {
		
		private SimpleObjectClassDefinition ocd;
		private SimpleAttributeDefinition attr;
		
		public WaitForPropertyValue(SimpleObjectClassDefinition ocd, SimpleAttributeDefinition attr) {
			this.ocd = ocd;
			this.attr = attr;
		}
		
		public ParserHandler text(String text, StreamTokenizer tokens) throws Exception {
			// The line is split at the first '=', so "a=b=c" gives id "a" and default {"b=c"}. A
			// line without '=' changes nothing, and either way the next text starts a fresh
			// attribute.
			int index = text.indexOf('=');
			if (index != -1) {
				String name = text.substring(0,index);
				String value = text.substring(index+1);
				attr.id = name.trim();
				attr.defaultValue = new String[] {value.trim()};
			}
			return new WaitForAttributeDocs(ocd, new SimpleAttributeDefinition());
		}
		
		/**
		 * A new comment block before any property line leaves the current attribute in the list
		 * without an id or default.
		 */
		public ParserHandler commentStarted(StreamTokenizer tokens) throws Exception {
			return new WaitForAttributeDocs(ocd, new SimpleAttributeDefinition());
		}
	}
}
