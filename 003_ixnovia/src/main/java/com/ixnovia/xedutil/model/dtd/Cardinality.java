/*
 * Four repeat kinds of a DTD item, mapped by DTDRegularGrammarBuilder to ndfa cardinalities.
 */
package com.ixnovia.xedutil.model.dtd;

public enum Cardinality
{

	NONE, ONEMANY, OPTIONAL, ZEROMANY

}
