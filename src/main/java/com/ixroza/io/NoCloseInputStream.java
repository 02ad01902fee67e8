package com.ixroza.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Leaves the wrapped stream open on close(), so that a reader can hand one entry of a stream on.
 */
public class NoCloseInputStream extends FilterInputStream {
  public NoCloseInputStream(InputStream istrm) {
    super(istrm);
  }

  public void close() {
  }
}
