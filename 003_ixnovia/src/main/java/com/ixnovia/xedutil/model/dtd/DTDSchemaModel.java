/*
 * Joins the generic SchemaModel with the DTD element lookups of DTDSchemaExtension.
 */
package com.ixnovia.xedutil.model.dtd;

import com.ixnovia.xedutil.model.SchemaModel;

public interface DTDSchemaModel extends SchemaModel, DTDSchemaExtension
{
}
