package com.digev.fw.util;

import java.util.Map;

/**
 * Fills {name} placeholders of a template from a map; an unknown name is left as it stands.
 */
public class MapFormat {
  public static String format(String template, Map values) {
    StringBuilder result = new StringBuilder();
    int index = 0;
    for (int start = template.indexOf('{'); start >= 0; start = template.indexOf('{', index)) {
      int end = template.indexOf('}', start);
      if (end < 0) {
        break;
      }
      String name = template.substring(start + 1, end);
      result.append(template, index, start);
      result.append(values.containsKey(name) ? String.valueOf(values.get(name)) : template.substring(start, end + 1));
      index = end + 1;
    }
    
    return result.append(template.substring(index)).toString();
  }
}
