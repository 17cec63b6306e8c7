package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A file of a JSP page's text: the page itself or one it includes statically. It covers the
 * positions start to end of the page text, less those of the files it includes in turn.
 */
public class JSPStaticInclude implements Serializable
{
  public ByteString path;
  int start;
  int end;
  CharSequence text;
  /**
   * Children are kept in creation order, and getLineNumber relies on that being the order of
   * start.
   */
  private final List children = new ArrayList();

  JSPStaticInclude(ByteString path, int start, JSPStaticInclude parent)
  {
    this.path = path;
    this.start = start;
    if (parent != null)
      parent.children.add(this);
  }

  /**
   * The innermost file that holds position.
   */
  public JSPStaticInclude getInclude(int position)
  {
    for (int i = 0; i < children.size(); i++)
    {
      JSPStaticInclude child = (JSPStaticInclude) children.get(i);
      // end is exclusive, so a child covers start to end - 1.
      if (position >= child.start && position < child.end)
        return child.getInclude(position);
    }
    return this;
  }

  /**
   * The line of this file (1 based) that position of the page text lies on.
   */
  public int getLineNumber(int position)
  {
    int line = 1;
    int child = 0;
    for (int i = start; i < position && i < text.length(); i++)
    {
      // text of included files does not count
      if (child < children.size() && i == ((JSPStaticInclude) children.get(child)).start)
      {
        // This jumps past the child, and the loop's i++ lands on end; for example, a child from 10
        // to 20 resumes counting at 20. Children must be in start order, or later ones are never
        // skipped.
        i = ((JSPStaticInclude) children.get(child++)).end - 1;
        continue;
      }
      if (text.charAt(i) == '\n')
        line++;
    }
    return line;
  }
}
