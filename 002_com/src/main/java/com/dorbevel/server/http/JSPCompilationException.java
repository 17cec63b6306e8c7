package com.dorbevel.server.http;

/**
 * A JSP page that cannot be translated or compiled; position is where in the page's text
 * (static includes inlined) the error lies, -1 when unknown.
 */
public class JSPCompilationException extends Exception
{
  /**
   * Transient, so serializing the exception does not serialize the page. After deserialization
   * getCompilation returns null.
   */
  private final transient JSPPage compilation;
  private final int position;

  public JSPCompilationException(String message, JSPPage compilation, int position)
  {
    super(message);
    this.compilation = compilation;
    this.position = position;
  }

  public JSPPage getCompilation()
  {
    return compilation;
  }

  public int getPosition()
  {
    return position;
  }
}
