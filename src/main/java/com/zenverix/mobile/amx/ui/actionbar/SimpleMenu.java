/*
 * Provides a lightweight android.view.Menu that keeps its items in a Hashtable keyed by item id.
 * Adding an item whose id is already present replaces the earlier one. Every public add overload
 * resolves its title, looking up string resources through the stored Context where needed, and
 * then calls the private add. That method builds a SimpleMenuItem that points back at this menu,
 * and each item later reads the menu's Context through getContext. Groups, submenus, index access,
 * shortcuts, intent options, close and the visibility query all throw
 * UnsupportedOperationException.
 */
package com.zenverix.mobile.amx.ui.actionbar;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.Collection;
import java.util.Hashtable;

/**
 * Minimal menu that keeps its items by item id. Currently this class does
 * not support any submenus or groups; several methods will throw
 * exceptions if called.
 */
public class SimpleMenu implements Menu {
    private static final long serialVersionUID = -6684053038878376544L;
    /**
     * Keyed by item id. A Hashtable iterates in no particular order, so the order value passed to
     * add is stored on each item but does not sort this map.
     */
    private final Hashtable<Integer, MenuItem> _items = new Hashtable<>();
    /**
     * Used here to resolve title resources, and by each SimpleMenuItem to resolve its icon and
     * title resources.
     */
    private final Context _context;

    public SimpleMenu(Context context) {
        _context = context;
    }

    /**
     * Returns the map's live values view, so later add, remove or clear calls show through it.
     * Iteration follows the Hashtable, not item order.
     */
    public Collection<MenuItem> getItems() {
        return _items.values();
    }

    public Context getContext() {
        return _context;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // Uses item id 0 and order 0. Every item added through this overload or add(int) therefore
        // shares key 0, and each such call replaces the one before.
        return add(0, 0, title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return add(0, 0, _context.getResources().getString(titleRes));
    }

    @Override
    public MenuItem add(int onlyGroupId, int itemId, int order, CharSequence title) {
        // The group id is dropped; only the item id, order and title are kept.
        return add(itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return add(itemId, order, _context.getResources().getString(titleRes));
    }

    @Override
    public int size() {
        return _items.size();
    }

    private MenuItem add(int itemId, int order, CharSequence title) {
        SimpleMenuItem result = new SimpleMenuItem(this, itemId, order, title);
        // put replaces any item already stored under the same id. For example, adding ids 3, 3 and
        // 5 leaves size() at 2.
        _items.put(itemId, result);
        return result;
    }

    @Override
    public void clear() {
        _items.clear();
    }

    @Override
    public MenuItem findItem(int id) {
        // Returns null when no item has this id.
        return _items.get(id);
    }

    @Override
    public void removeItem(int id) {
        _items.remove(id);
    }

    @Override
    public MenuItem getItem(int error) {
        // Throws for every index. Items can only be reached by id through findItem, or all
        // together through getItems.
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public boolean hasVisibleItems() {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public void removeGroup(int groupId) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @SuppressWarnings("hiding")
    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @SuppressWarnings("hiding")
    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @SuppressWarnings("hiding")
    @Override
    public void setGroupVisible(int group, boolean visible) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        throw new UnsupportedOperationException("This operation is not supported for SimpleMenu");
    }
}
