package com.dorbevel.util;

import java.net.URL;

/**
 * A naming context that can give a URL for one of its entries.
 */
public interface ResourceContainer
{
  URL getResource(String name);
}
