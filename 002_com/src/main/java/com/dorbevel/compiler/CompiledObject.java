package com.dorbevel.compiler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A compiled class: its name and class file bytes, held in memory or in a file that clean()
 * removes.
 */
public class CompiledObject
{
  private final String name;
  private byte[] data;
  private File file;

  public CompiledObject(String name, byte[] data)
  {
    this.name = name;
    this.data = data;
  }

  public CompiledObject(String name, File file)
  {
    this.name = name;
    this.file = file;
  }

  public String getName()
  {
    return name;
  }

  public byte[] getData() throws IOException
  {
    // A file-backed object reads its file on the first call and keeps the bytes; later calls do
    // not touch the file.
    if (data == null && file != null)
      data = Files.readAllBytes(file.toPath());
    return data;
  }

  public void clean()
  {
    // After clean, getData returns null.
    if (file != null)
      file.delete();
    file = null;
    data = null;
  }
}
