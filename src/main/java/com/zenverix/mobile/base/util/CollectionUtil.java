/*
 * Helpers that keep a list ordered while inserting and build a set from varargs.
 */
package com.zenverix.mobile.base.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class CollectionUtil
{
	public static <T> void insertSorted(List<T> sortedList, T item, Comparator<? super T> comparer)
	{
		if (sortedList.size() == 0)
		{
			sortedList.add(item);
			return;
		}
		
		// Fast path: an item greater than the last element is appended without a search; equal
		// items go through the binary search.
		if (comparer.compare(sortedList.get(sortedList.size() - 1), item) < 0)
		{
			sortedList.add(item);
			return;
		}
		
		int index = Collections.binarySearch(sortedList, item, comparer);
		
	    // A negative result encodes the insertion point as (-(insertion point) - 1).
	    if (index < 0)
	    {
	        // For example, -3 becomes 2. When an equal element is found, the item is inserted at
	        // that element's index, ahead of it.
	        index = index * -1 - 1; 
	    }
	    
	    sortedList.add(index, item);
	}
	
	public static <T> void insertRangeSorted(List<T> sortedList, List<T> items, Comparator<? super T> comparer)
	{
		for (T item : items)
		{
			insertSorted(sortedList, item, comparer);
		}
	}
	
	public static <T> HashSet<T> toHashSet(T...items)
	{
		HashSet<T> output = new HashSet<T>();
		
		for (T item : items)
		{
			// Duplicates collapse into one entry.
			output.add(item);
		}
		
		return output;
	}
}
