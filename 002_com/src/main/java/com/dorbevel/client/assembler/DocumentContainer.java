package com.dorbevel.client.assembler;

/**
 * Something (a tree node, a window) that belongs to a document of the assembler.
 */
public interface DocumentContainer {
  AssemblerDocumentFrame getDocument();
}
