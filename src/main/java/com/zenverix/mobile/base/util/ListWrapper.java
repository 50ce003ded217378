/*
 * Implements List by handing every call, including equals, hashCode and toString, to one wrapped
 * list held from construction. The wrapper keeps no state of its own, so size, order, nulls,
 * exceptions and iteration rules are exactly those of the wrapped list. Subclasses reach the
 * contents only through these List methods, because the field is private.
 */
package com.zenverix.mobile.base.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * A List that passes every call on to the list it wraps, so changes through either are seen by
 * both. Subclasses add their helpers on top.
 */
public abstract class ListWrapper<T> implements List<T>
{
    /**
     * The caller's list itself, not a copy, so changes made through the caller's reference show
     * here too. A null list is not checked, and every later call would then fail.
     */
    private final List<T> _list;

    protected ListWrapper(List<T> list)
    {
        _list = list;
    }

    @Override
    public int size()
    {
        return _list.size();
    }

    @Override
    public boolean isEmpty()
    {
        return _list.isEmpty();
    }

    @Override
    public boolean contains(Object o)
    {
        return _list.contains(o);
    }

    @Override
    public Iterator<T> iterator()
    {
        // Removal through this iterator and concurrent-modification checks follow the wrapped
        // list's own iterator.
        return _list.iterator();
    }

    @Override
    public Object[] toArray()
    {
        return _list.toArray();
    }

    @Override
    public <A> A[] toArray(A[] a)
    {
        return _list.toArray(a);
    }

    @Override
    public boolean add(T t)
    {
        return _list.add(t);
    }

    @Override
    public boolean remove(Object o)
    {
        return _list.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c)
    {
        return _list.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        return _list.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> c)
    {
        return _list.addAll(index, c);
    }

    @Override
    public boolean removeAll(Collection<?> c)
    {
        return _list.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c)
    {
        return _list.retainAll(c);
    }

    @Override
    public void clear()
    {
        _list.clear();
    }

    @Override
    public T get(int index)
    {
        return _list.get(index);
    }

    @Override
    public T set(int index, T element)
    {
        return _list.set(index, element);
    }

    @Override
    public void add(int index, T element)
    {
        _list.add(index, element);
    }

    @Override
    public T remove(int index)
    {
        return _list.remove(index);
    }

    @Override
    public int indexOf(Object o)
    {
        return _list.indexOf(o);
    }

    @Override
    public int lastIndexOf(Object o)
    {
        return _list.lastIndexOf(o);
    }

    @Override
    public ListIterator<T> listIterator()
    {
        return _list.listIterator();
    }

    @Override
    public ListIterator<T> listIterator(int index)
    {
        return _list.listIterator(index);
    }

    @Override
    public List<T> subList(int fromIndex, int toIndex)
    {
        // The view comes from the wrapped list and is a plain List, not a ListWrapper, and writes
        // to it reach the wrapped list.
        return _list.subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object o)
    {
        // Under the List contract, a wrapper equals any List with the same elements in order,
        // including the list it wraps.
        return _list.equals(o);
    }

    @Override
    public int hashCode()
    {
        // Delegating keeps hashCode consistent with equals: equal wrappers and lists give the same
        // hash.
        return _list.hashCode();
    }

    @Override
    public String toString()
    {
        return _list.toString();
    }
}
