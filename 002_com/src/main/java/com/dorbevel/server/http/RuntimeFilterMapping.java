package com.dorbevel.server.http;

import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.util.ByteString;

/**
 * A filter-mapping ready for matching: URIs starting with start and ending with end (null matches
 * any), or requests for the servlet named servletName.
 */
public class RuntimeFilterMapping
{
  public FilterDescriptor filter;
  public ByteString start;
  public ByteString end;
  /**
   * Matched against the target servlet's name instead of the request URI.
   */
  public ByteString servletName;
}
