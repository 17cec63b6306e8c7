/*
 * Builds a DTD schema model from Wutka parser output, wrapping the root element and every declared
 * element in WutkaElement adapters at construction. One constructor parses a stream and chains to
 * the other, which takes an already parsed DTD. Lookups go by element name, and the model serves
 * itself as both its DTD and Swing extension.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.IntrospectionTreeModel;
import com.ixnovia.xedutil.model.SchemaModelExtension;
import com.ixnovia.xedutil.model.SwingSchemaModelExtension;
import com.ixnovia.xedutil.model.dtd.DTDElement;
import com.ixnovia.xedutil.model.dtd.DTDSchemaModel;
import com.wutka.dtd.DTD;
import com.wutka.dtd.DTDParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class WutkaSchemaModel
	implements DTDSchemaModel, SwingSchemaModelExtension
{
	private static final Logger log = Logger.getLogger(WutkaSchemaModel.class.getName());
	
	private final String publicId;
	private final DTDElement root;
	private final Map<String, DTDElement> elements = new HashMap<String, DTDElement>();
	
	public WutkaSchemaModel(final InputStream is, final String aPublicId)
	throws IOException 
	{
		// loadDTD is static because no instance method may run before the chained constructor
		// call.
		this(loadDTD(is, aPublicId), aPublicId);
	}
	
	private static DTD loadDTD(final InputStream is, final String aPublicId) 
	throws IOException
	{
		final DTDParser parser = new DTDParser(new InputStreamReader(is));
		log.fine("Building DTD model " + aPublicId);
		return parser.parse(true);
	}
	
	public WutkaSchemaModel(final DTD dtd, final String aPublicId)
	{
		publicId = aPublicId;
		// The root is wrapped apart from the map, so getRoot and getElement for the same name
		// return distinct objects; root stays null when the DTD has none.
		root = dtd.rootElement != null ? new WutkaElement(dtd.rootElement) : null;
		for (final Object o : dtd.elements.values()) {
			final com.wutka.dtd.DTDElement elem = (com.wutka.dtd.DTDElement)o;
			elements.put(elem.getName(), new WutkaElement(elem));
		}
	}
	
	public DTDElement getRoot()                   { return root;      }
	public Map<String, DTDElement> getElements()  { return elements;  }
	public DTDElement getElement(String name)     { return elements.get(name); }
	
	public String getPublicId()                   { return publicId; }
	
	public String getSchemaType()                 { return "DTD";     }

	public IntrospectionTreeModel getTreeModel()  { return null; }

	public SchemaModelExtension getExtension(String extensionID) 
	{
		// Any other extension ID, including null, yields null.
		return (("dtd-schema-model-extension".equals(extensionID) || "swing-schema-model-extension".equals(extensionID))) ? this : null;
	}
}
