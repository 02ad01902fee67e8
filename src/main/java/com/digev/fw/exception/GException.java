package com.digev.fw.exception;

/**
 * The checked exception of the framework's services.
 */
public class GException extends Exception {
  private static final long serialVersionUID = 1L;
}
