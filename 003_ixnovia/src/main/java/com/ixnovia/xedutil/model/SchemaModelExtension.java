package com.ixnovia.xedutil.model;

/**
 * Marker interface for type-specific schema model extensions.
 */
public interface SchemaModelExtension
{
}
