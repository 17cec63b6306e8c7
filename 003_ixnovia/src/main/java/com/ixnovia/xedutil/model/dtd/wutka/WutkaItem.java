/*
 * Base adapter for Wutka content items: it keeps the wrapped item for subclasses and copies its
 * cardinality. createItem chooses the subclass, and containers call it on their children, so one
 * call converts a whole nested model.
 */
package com.ixnovia.xedutil.model.dtd.wutka;

import com.ixnovia.xedutil.model.dtd.Cardinality;
import com.ixnovia.xedutil.model.dtd.DTDItem;

public abstract class WutkaItem
	implements DTDItem
{
	protected final com.wutka.dtd.DTDItem witem;
	private final Cardinality card;

	protected WutkaItem(final com.wutka.dtd.DTDItem wutkaItem)
	{
		witem = wutkaItem;
		// Cardinality is looked up by the name of the Wutka constant.
		card = Cardinality.valueOf(wutkaItem.getCardinal().name);
	}

	public Cardinality getCardinality() { return card;  }

	// Wraps a Wutka DTD item in the matching adapter class.
	public static DTDItem createItem(final com.wutka.dtd.DTDItem item)
	{
		// An item of none of these types raises UnsupportedOperationException; a null item fails
		// every instanceof check and then throws NullPointerException at getClass.
		if (item instanceof com.wutka.dtd.DTDAny) {
			return new WutkaAny((com.wutka.dtd.DTDAny)item);
		} else if (item instanceof com.wutka.dtd.DTDEmpty) {
			return new WutkaEmpty((com.wutka.dtd.DTDEmpty)item);
		} else if (item instanceof com.wutka.dtd.DTDName) {
			return new WutkaName((com.wutka.dtd.DTDName)item);
		} else if (item instanceof com.wutka.dtd.DTDPCData) {
			return new WutkaPCData((com.wutka.dtd.DTDPCData)item);
		} else if (item instanceof com.wutka.dtd.DTDChoice) {
			return new WutkaChoice((com.wutka.dtd.DTDChoice)item);
		} else if (item instanceof com.wutka.dtd.DTDMixed) {
			return new WutkaMixed((com.wutka.dtd.DTDMixed)item);
		} else if (item instanceof com.wutka.dtd.DTDSequence) {
			return new WutkaSequence((com.wutka.dtd.DTDSequence)item);
		} else
			throw new UnsupportedOperationException("Unknown DTDItem class " + item.getClass().getName());
	}
}
