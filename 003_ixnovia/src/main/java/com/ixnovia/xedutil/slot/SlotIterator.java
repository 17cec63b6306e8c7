package com.ixnovia.xedutil.slot;

import java.util.Iterator;

/**
   Iterator for slots. 

   <b>Notice:</b> 
   Since slots may hold object pointers to resources, 
   you <b>must</b> <code>close()</code> the created iterator.

*/
public interface SlotIterator
    extends Iterator<MementoSlot>
{

    /**
     * Must be called once iteration ends so that resources held by the slots are released.
     */
    public void close();

}
//eof
