/*
 * Adds functional-style helpers to a list passed to ListWrapper, an ArrayList unless a list is
 * supplied. map and filter build new ListExt instances and leave this one unchanged, while append
 * adds to this list and returns it so calls can be chained.
 */
package com.zenverix.mobile.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ListExt<T> extends ListWrapper<T>
{

    public interface Function<T, R>
    {
        R apply(T t);
    }

    public ListExt()
    {
        super(new ArrayList<T>());
    }

    public ListExt(int capacity)
    {
        super(new ArrayList<T>(capacity));
    }

    public ListExt(List<T> list)
    {
        super(list);
    }

    /**
     * Copies the collection's elements into a new ArrayList-backed ListExt.
     */
    public static <T> ListExt<T> toListExt(Collection<? extends T> collection)
    {
        ListExt<T> result = new ListExt<>();
        result.addAll(collection);
        return result;
    }

    @SafeVarargs
    public static <T> ListExt<T> toListExt(T ... elements)
    {
        ListExt<T> result = new ListExt<>(elements.length);
        Collections.addAll(result, elements);
        return result;
    }

    public <R> ListExt<R> map(Function<? super T, ? extends R> mappingFunction)
    {
        // Pre-sizes the result to this list's size, since map produces exactly one element per
        // input, in the same order.
        ListExt<R> result = new ListExt<>(new ArrayList<R>(this.size()));
        for (T element : this)
        {
            result.add(mappingFunction.apply(element));
        }
        return result;
    }

    public ListExt<T> filter(Function<? super T, Boolean> filterFunction)
    {
        // Filtered results are backed by a LinkedList, which is not pre-sized because the number
        // of matches is unknown. Order is preserved.
        ListExt<T> result = new ListExt<>(new LinkedList<T>());
        for (T element : this)
        {
            if (filterFunction.apply(element))
            {
                result.add(element);
            }
        }
        return result;
    }

    /**
     * Stops at the first element that matches. An empty list returns false.
     */
    public boolean any(Function<? super T, Boolean> filterFunction)
    {
        for (T element : this)
        {
            if (filterFunction.apply(element))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the predicate to every element. Returns 0 for an empty list.
     */
    public int count(Function<? super T, Boolean> predicate)
    {
        int result = 0;
        for (T element : this)
        {
            if (predicate.apply(element))
            {
                ++result;
            }
        }
        return result;
    }

    public ListExt<T> append(T element)
    {
        this.add(element);
        return this;
    }

}
