package com.ixnovia.xedutil.model;

/**
 * Filter for computed available elements.
 */
public interface XMLConstructionFilter
{

	/**
	 * @return filter name
	 */
	String getName();


	/**
	 * @param uri the namespace URI of the item
	 * @param ns the namespace prefix of the item
	 * @return true if the item is allowed
	 */
	boolean accept( String uri, String ns );


}
