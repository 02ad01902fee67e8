/*
 * Exposes a given InputStream as a javax.activation DataSource that can be read but never written.
 * It always reports an octet-stream content type, and its name stays null until setName is called.
 */
package com.ixroza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over an InputStream.
 */
public class StreamDataSource implements DataSource {
  private InputStream istrm;
  private String name;
  
  public StreamDataSource(InputStream istrm) {
    this.istrm = istrm;
  }

  /**
   * Every call returns the same stream object, so all readers share one read position.
   */
  public InputStream getInputStream() throws IOException {
    return this.istrm;
  }

  public OutputStream getOutputStream() throws IOException {
    // The message holds whatever name was set, or null if none was.
    throw new IOException("[" + this.name + "] is read-only");
  }

  public String getContentType() {
    return "application/octet-stream";
  }

  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
}
