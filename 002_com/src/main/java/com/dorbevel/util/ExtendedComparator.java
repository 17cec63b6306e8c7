package com.dorbevel.util;

/**
 * An ExternalComparator that a container supplies for the objects it holds.
 */
public interface ExtendedComparator extends ExternalComparator
{
}
