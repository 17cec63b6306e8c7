/*
 * DTD item holding a list of child items, which visitors reach through acceptChildren.
 */
package com.ixnovia.xedutil.model.dtd;

import java.util.List;

public interface DTDContainer extends DTDItem
{

	List<DTDItem> getItems();


	Object acceptChildren( DTDItemVisitor v, Object data );


}
