/*
 * Holds the state of one entry in a SimpleMenu: a fixed id and order, plus a mutable title, icon
 * and enabled, visible, checkable and checked flags. Setters return this so calls can be chained.
 * Resource-based setters resolve strings and drawables through the owning menu's Context. Action
 * views, shortcuts, intents, listeners and condensed titles are not stored: their setters drop the
 * argument, and their getters return fixed defaults such as null, 0 or false.
 */
package com.zenverix.mobile.amx.ui.actionbar;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class SimpleMenuItem implements MenuItem {
    /**
     * Resource id for a lazily loaded icon. 0 means no resource, and getIcon checks for 0 before
     * loading anything.
     */
    private int _iconId = 0;
    private CharSequence _title;
    private Drawable _icon;
    private boolean _enabled = true;
    private boolean _visible = true;
    private final int _itemId;
    private final int _order;
    private boolean _isCheckable;
    private boolean _isChecked;
    /**
     * Owning menu, needed only for its Context when a title or icon resource must be resolved.
     */
    private SimpleMenu _menu;

    public SimpleMenuItem(SimpleMenu menu, int itemId, int order, CharSequence title) {
        _itemId = itemId;
        _order = order;
        _menu = menu;
        _title = title;
    }

    public int getItemId() {
        return _itemId;
    }

    public int getOrder() {
        return _order;
    }

    public CharSequence getTitle() {
        return _title;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public boolean isVisible() {
        return _visible;
    }

    public MenuItem setVisible(boolean visible) {
        _visible = visible;
        return this;
    }

    public Drawable getIcon() {
        // Loads the drawable once, caches it in _icon, and reuses it until setIcon(int) clears the
        // cache. After setIcon(7), the first getIcon loads resource 7. If setIcon(null) is called
        // later, the next getIcon loads resource 7 again because _iconId is still set.
        if (_icon == null && _iconId != 0)
            _icon = _menu.getContext().getResources().getDrawable(_iconId);

        return _icon;
    }

    public MenuItem setEnabled(boolean enabled) {
        _enabled = enabled;
        return this;
    }

    public MenuItem setIcon(Drawable icon) {
        _icon = icon;

        return this;
    }

    public MenuItem setIcon(int iconRes) {
        // Clearing the cached drawable makes the next getIcon load this resource instead of
        // returning an icon set earlier.
        _icon = null;
        _iconId = iconRes;

        return this;
    }

    public MenuItem setTitle(CharSequence title) {
        _title = title;
        return this;
    }

    public MenuItem setTitle(int title) {
        // The title is resolved right away, unlike the icon, so it stays a plain string after this
        // call.
        _title = _menu.getContext().getResources().getString(title);
        return this;
    }

    public boolean isCheckable() {
        return _isCheckable;
    }

    public boolean isChecked() {
        return _isChecked;
    }

    public MenuItem setCheckable(boolean checkable) {
        _isCheckable = checkable;
        return this;
    }

    public MenuItem setChecked(boolean checked) {
        _isChecked = checked;
        return this;
    }

    @Override
    public boolean collapseActionView() {
        return false;
    }

    @Override
    public boolean expandActionView() {
        return false;
    }

    @Override
    public ActionProvider getActionProvider() {
        return null;
    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public char getAlphabeticShortcut() {
        return 0;
    }

    @Override
    public int getGroupId() {
        return 0;
    }

    @Override
    public Intent getIntent() {
        return null;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
        return null;
    }

    @Override
    public char getNumericShortcut() {
        return 0;
    }

    @Override
    public SubMenu getSubMenu() {
        return null;
    }

    @Override
    public CharSequence getTitleCondensed() {
        return null;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public boolean isActionViewExpanded() {
        return false;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        // Returns null rather than this item; setOnActionExpandListener and setShowAsActionFlags
        // do the same.
        return null;
    }

    @Override
    public MenuItem setActionView(int resId) {
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        return this;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        return this;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        return null;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(MenuItem.OnMenuItemClickListener menuItemClickListener) {
        // The listener is not kept, so no clicks are reported through this item.
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        return this;
    }

    @Override
    public void setShowAsAction(int actionEnum) {
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        return null;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        return this;
    }
}
