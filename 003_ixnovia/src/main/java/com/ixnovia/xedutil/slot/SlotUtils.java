/*
 * Drains an iterator of memento slots into an array in iteration order. The iterator is left
 * exhausted and is not closed.
 */
package com.ixnovia.xedutil.slot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SlotUtils{
	public static MementoSlot[] makeArray(Iterator<MementoSlot> mementoIter){
		MementoSlot mementoSlot;
		List<MementoSlot> mementoList=new ArrayList<MementoSlot>();
		while(mementoIter.hasNext()){
			mementoSlot=mementoIter.next();
			mementoList.add(mementoSlot);
		}
		return mementoList.toArray(new MementoSlot[mementoList.size()]);
	}
}
