/*
 * Wraps a java.util.logging Logger named after the class's fully qualified name; warn logs at
 * WARNING and trace at FINEST, so trace output shows only when that fine level is enabled.
 */
package com.digev.fw.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A named log, written through java.util.logging.
 */
public class Log {
  private Logger logger;
  
  private Log(Logger logger) {
    this.logger = logger;
  }
  
  public static Log getLog(Class<?> clazz) {
    return new Log(Logger.getLogger(clazz.getName()));
  }
  
  public void warn(String message) {
    this.logger.log(Level.WARNING, message);
  }
  
  public void trace(String message) {
    this.logger.log(Level.FINEST, message);
  }
}
