/*
 * Holds one manifest header clause: a leading value followed by semicolon-separated name=value
 * attributes, such as com.x.y;version="[1.0,2.0)". parseValue splits a full header into clauses
 * with a small state machine that does not split on commas inside quoted attribute values. The
 * String constructor then splits each clause into its value and an attribute map. getStringValue
 * rebuilds the text and quotes values that contain separator characters, while equality and
 * hashing use only the leading value.
 */
package com.ixroza.ant.osgi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.tools.ant.BuildException;

public class AttributeString {
  private String str;
  private Map<String, String> attributes = new HashMap<String, String>();
  /**
   * Parsed lazily from the version attribute by getVersion and then cached.
   */
  private VersionRange version;
  
  /**
   * getStringValue wraps any attribute value containing one of these characters in quotes, so it
   * reads back as a single value.
   */
  private static char[] SEPARATORS = { ',', ':', ';', '=', '.' };
  
  //
  // Transition states
  //
  private static final int WAIT_FOR_ATTRIBUTE_OR_VALUE = 1;
  private static final int IN_QUOTES                   = 2;
  private static final int IN_ATTRIBUTE                = 3;
  private static final int DONE                        = 4;
  
  public AttributeString() {
  }
  
  /**
   * Copies the attribute map, so later attribute changes on either object stay separate; the
   * cached version reference is shared.
   */
  public AttributeString(AttributeString other) {
    this.str = other.str;
    this.attributes = new HashMap<String, String>(other.attributes);
    this.version = other.version;
  }

  /**
   * Keeps the caller's map itself rather than a copy, so changes made through either side show up
   * in both.
   */
  public AttributeString(String str, Map attributes) {
    this.str        = str.trim();
    this.attributes = attributes;
  }
  
  /**
   * Everything before the first semicolon becomes the value, and each later semicolon-separated
   * piece is handed to setValue. For example, a; x=1; y="b" gives the value a and the attributes
   * x=1 and y=b. This split does not look at quotes, so a semicolon inside a quoted value also
   * ends a piece.
   */
  public AttributeString(String str) {
    this.str = str.trim();
    
    int index = str.indexOf(';');
    if (index >= 0) {
      this.str = str.substring(0, index).trim();
      
      // A trailing semicolon with nothing after it adds no attributes.
      if (str.length() > (index + 1)) {
        for (int nextIndex = str.indexOf(';', index + 1); nextIndex >= 0; nextIndex = str.indexOf(';', index + 1)) {
          setValue(str.substring(index + 1, nextIndex), attributes);
          index = nextIndex;
        }
        
        setValue(str.substring(index + 1), attributes);
      }
    }
  }
  
  /**
   * Pieces without an equals sign are dropped. Names and values are trimmed, and one leading and
   * one trailing quote are stripped independently, so version = "1.0" stores version as 1.0. A
   * directive written as singleton:=true is split at the equals sign, so its stored name keeps the
   * colon.
   */
  protected void setValue(String attr, Map values) {
    int index = attr.indexOf('=');
    if (index >= 0) {
      String name  = attr.substring(0, index).trim();
      String value = attr.substring(index + 1).trim();

      if (value.startsWith("\"")) {
        value = value.substring(1);
      }
      if (value.endsWith("\"")) {
        value = value.substring(0, value.length() - 1);
      }
      
      values.put(name, value);
    }
  }

  public String getString() {
    return this.str;
  }
  
  public String getValue() {
    return this.str;
  }
  
  public String getStringValue() {
    StringBuilder result = new StringBuilder(this.str);

    // Attributes come out in HashMap iteration order, which need not match the order they were
    // parsed in.
    for (String name : this.attributes.keySet()) {
      result.append(';').append(name).append('=');
      
      String value = this.attributes.get(name);
      if (StringUtils.containsAny(value, SEPARATORS)) {
        result.append('"').append(value).append('"');
      }
      else {
        result.append(value);
      }
    }
    
    return result.toString();
  }
  
  public String toString() {
    return getStringValue();
  }
  
  /**
   * Returns null when there is no version attribute. Once built, the range is not recomputed, even
   * if setAttribute later changes version.
   */
  public VersionRange getVersion() {
    if (this.version == null) {
      String val = this.attributes.get("version");
      if (val != null) {
        this.version = new VersionRange(val);
      }
    }
    
    return this.version;
  }
  
  public Map<String, String> getAttributes() {
    return this.attributes;
  }
  
  public Iterable<String> getAttributeNames() {
    return new Iterable() {
      public Iterator iterator() {
        return attributes.keySet().iterator();
      }
    };
  }
  
  public String getAttribute(String name) {
    return this.attributes.get(name);
  }
  
  public void setAttribute(String name, String value) {
    this.attributes.put(name, value);
  }
  
  /**
   * Returns an empty list for null or empty input. WAIT_FOR_ATTRIBUTE_OR_VALUE scans for the next
   * ';' or ',', IN_ATTRIBUTE also watches for '"', and IN_QUOTES jumps to the closing quote. A
   * clause ends at a comma found outside quotes or at the end of the string. For
   * a;version="[1,2)",b the quoted comma is skipped, giving the clauses a;version="[1,2)" and b.
   */
  public static List<AttributeString> parseValue(String value) throws BuildException {
    List<AttributeString> result = new ArrayList<AttributeString>();
    if ((value != null) && (value.length() > 0)) {
      int startIndex = 0;
      int index = 0;
      int state = WAIT_FOR_ATTRIBUTE_OR_VALUE;
      
      while (state != DONE) {
        switch (state) {
          case IN_ATTRIBUTE:
            // getNext returns 0 when none of these characters remain. That falls to the default
            // branch, which takes the rest of the string as the final clause.
            char next = getNext(new char[] { ';', '"', ',' }, value, index);
            switch (next) {
              case '"':
                // Steps past the opening quote, so the search in IN_QUOTES starts from the next
                // character.
                index = value.indexOf('"', index) + 1;
                state = IN_QUOTES;
                break;
                
              case ';':
                index = value.indexOf(';', index) + 1;
                break;
                
              case ',':
                int commaIndex = value.indexOf(',', index);
                result.add(new AttributeString(value.substring(startIndex, commaIndex)));
                index      = commaIndex + 1;
                startIndex = index;
                state      = WAIT_FOR_ATTRIBUTE_OR_VALUE;
                break;
                
              default:
                result.add(new AttributeString(value.substring(startIndex)));
                state = DONE;
                break;
            }
            break;
            
          case IN_QUOTES:
            int nextIndex = value.indexOf('"', index);
            if (nextIndex >= 0) {
              index = nextIndex + 1;
              state = WAIT_FOR_ATTRIBUTE_OR_VALUE;
            }
            else {
              // An unclosed quote fails the build rather than producing a partial clause.
              throw new BuildException("No matching quote in string [" + value + "]");
            }
            break;
            
          case WAIT_FOR_ATTRIBUTE_OR_VALUE:
            // Quotes are only watched for after a ';' has started an attribute, so this state does
            // not look for a quote in the leading value.
            next = getNext(new char[] { ';', ',' }, value, index);
            switch (next) {
              case ';':
                index = value.indexOf(';', index) + 1;
                state = IN_ATTRIBUTE;
                break;
                
              case ',':
                int commaIndex = value.indexOf(',', index);
                result.add(new AttributeString(value.substring(startIndex, commaIndex)));
                index      = commaIndex + 1;
                startIndex = index;
                state      = WAIT_FOR_ATTRIBUTE_OR_VALUE;
                break;
                
              default:
                result.add(new AttributeString(value.substring(startIndex)));
                state = DONE;
                break;
            }
            break;
        }
      }
    }
    
    return result;
  }
  
  /**
   * Finds whichever of the given characters occurs first at or after startIndex and returns it, or
   * 0 if none occurs. For example, with ';' and ',' on x,y;z from index 0, it returns ','.
   */
  protected static char getNext(char[] chars, String value, int startIndex) {
    char result = 0;
    int index = -1;
    for (int i = 0; i < chars.length; i++) {
      int indexOf = value.indexOf(chars[i], startIndex);
      if ((indexOf >= 0) && ((index < 0) || (indexOf < index))) {
        index = indexOf;
        result = chars[i];
      }
    }
    
    return result;
  }
  
  /**
   * Attributes are ignored, so a;x=1 and a;x=2 are equal and hash alike.
   */
  public boolean equals(Object other) {
    return (other instanceof AttributeString) && (((AttributeString) other).str.equals(this.str));
  }
  
  public int hashCode() {
    return this.str.hashCode();
  }
}
