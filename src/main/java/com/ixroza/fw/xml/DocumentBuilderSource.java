package com.ixroza.fw.xml;

import com.digev.fw.exception.GException;

import javax.xml.parsers.DocumentBuilder;

/**
 * Hands out the DocumentBuilder that a writer of XML uses.
 */
public interface DocumentBuilderSource {
  DocumentBuilder getDocumentBuilder() throws GException;
}
