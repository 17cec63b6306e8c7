package com.ixnovia.xedutil.model;

import com.ixnovia.ndfa.Token;

import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Constructs an XML document conforming to schema.
 */
public interface XMLConstructorExtension
{

	/**
	 * Key for looking up this extension through getExtension.
	 */
	public static final String ID = "xml-constructor-document-model-extension";


	/**
	 * The construction of minimal tree:
	 * Minimal Tree is a collection of all mandatory elements and their children, 
	 * going down to the terminals, which are selected if there's a choice.
	 * 
	 * @param element the root element to construct the tree from
	 */
	void constructMinimalTree( Element element );


	/**
	 * The missing elements at current item whose position is described
	 * by the given input (contextual elements around such item).
	 * 
	 * @param ns the namespace of the item to insert
	 * @param before elements appearing before such position
	 * @param content elements at such position
	 * @param after elements appearing after such position
	 * @return set of elements which can be inserted there
	 */
	Set<Suggestion> getAvailableElements( String ns, List<Token> before, List<Token> content, List<Token> after );


}
