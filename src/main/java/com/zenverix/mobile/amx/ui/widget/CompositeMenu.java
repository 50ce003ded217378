package com.zenverix.mobile.amx.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;

import com.zenverix.mobile.amx.ScreenComponentFragment;
import com.zenverix.mobile.amx.ScreenComponentHelper;
import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.amx.ui.widget.IChecklistView.ChecklistItem;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu class used to manage and present a list of stop tasks in the form of a Menu.
 */
public class CompositeMenu
{
    /**
     * Null until setComponents runs; populateMenu refuses to build a menu while it is null.
     */
    private List<ScreenComponent> _components = null;
    /**
     * Keyed by the component's index in _components, which is also used as the menu item id and
     * order, so ids stay in step with positions in the list.
     */
    private SparseArray<Action> _actions = new SparseArray<>();
    /**
     * Same index keys as _actions; a given index appears in at most one of the two arrays.
     */
    private SparseArray<IChecklistView.ChecklistItem> _checklistItems = new SparseArray<>();

    private Context _context;
    private ScreenComponentFragment _fragment;
    private Menu _menu;

    private final ILog _logger = LogManager.getLogger(CompositeMenu.class.getSimpleName());

    /**
     * Constructor - creates a new instance of a CompositeMenu.
     *
     * @param context  - the context that owns the CompositeMenu.
     * @param fragment - the display fragment that owns the CompositeMenu.
     */
    public CompositeMenu(Context context, ScreenComponentFragment fragment)
    {
        this._context = context;
        this._fragment = fragment;
    }

    /**
     * This method assigns / reassigns the list of ScreenComponents that will be prepared for display in the menu.
     *
     * @param components        - the List of ScreenComponents to use to prepare the menu.
     * @param manager           - the manager object used to determine display property.
     * @param manifest          - the manifest whose stops are operated on.
     * @param surveyAssignments - the survey assignments used to build checklist items.
     */
    public void setComponents(List<ScreenComponent> components,
                              ManifestProvider manager,
                              Manifest manifest,
                              List<SurveyAssignment> surveyAssignments)
    {
        // The list is kept by reference, not copied, and refreshMenu later looks up aliases by
        // index, so it must not change size after this call.
        _components = components;

        // Both arrays are rebuilt from scratch so that indices from a previous component list do
        // not linger.
        _actions.clear();
        _checklistItems.clear();

        List<Stop> stops = manifest.getStops();
        // Computed once and shared by every action built below, not per component.
        boolean allRequiredStopTasksComplete = TaskHelper.areAllRequiredStopTasksComplete(manifest, manager);

        for (int i = 0; i < _components.size(); i++)
        {
            ScreenComponent component = _components.get(i);

            if (ScreenComponentHelper.isAction(component))
            {
                Action action = ScreenComponentHelper.getAction(_context, _fragment, component, manifest, allRequiredStopTasksComplete);
                _actions.put(i, action);
            }
            else if (ScreenComponentHelper.isChecklistItem(component))
            {
                ChecklistItem checklistItem = ScreenComponentHelper.getChecklistItem(_context, component, manager, stops, surveyAssignments);
                // Checklist components for which no item can be built are left out, so their index
                // has no menu entry.
                if (checklistItem != null)
                {
                    _checklistItems.put(i, checklistItem);
                }
            }
        }
    }

    /**
     * Method to get / return the list of Screen Components  organized for prepping menu items.
     *
     * @return the List of Screen Custom Components stored for this menu.
     */
    public List<ScreenComponent> getComponents()
    {
        return _components;
    }


    /**
     * Method used to populate the given menu with the appropriate menu items, methods used to process options, etc.
     *
     * @param menu - the Android menu object used execute create option menu.
     */
    public void populateMenu(Menu menu)
    {
        if (_components == null)
        {
            _logger.info("Components are not set. Menu will not be populated.");
            return;
        }

        this._menu = menu;
        refreshMenu();
    }


    /**
     * Method to remove a particular menu item.
     *
     * @param componentId - the ID of the component to remove.
     */
    public void removeItem(int componentId)
    {
        // componentId is the component's index, matching the menu item id given in refreshMenu.
        if (_actions.get(componentId, null) != null)
        {
            _actions.remove(componentId);
        }

        if (_checklistItems.get(componentId, null) != null)
        {
            _checklistItems.remove(componentId);
        }

        // Throws if populateMenu has not yet stored a menu.
        Menu menu = this._menu;
        menu.removeItem(componentId);
    }

    /**
     * Method for handling a selection being made by the general options menu.
     *
     * @param item - MenuItem representing the menu item selected.
     * @return boolean - true if the selection is handled here; otherwise false if not.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Actions are checked before checklist items; since an index lives in only one array, the
        // order only matters for speed.
        Action action = _actions.get(item.getItemId(), null);
        if (action != null)
        {
            action.onClick();
            return true;
        }

        IChecklistView.ChecklistItem checklistItem = _checklistItems.get(item.getItemId(), null);
        if (checklistItem != null)
        {
            checklistItem.onClick();
            return true;
        }

        return false;
    }

    /**
     * This method returns a list of the Checklist Tasks currently managed / represented by this menu.
     *
     * @return List of ChecklistItems to represent each of the menu items to respond to events.
     */
    public List<IChecklistView.ChecklistItem> getChecklistItems()
    {
        // Returns a new list in ascending index order; changing it does not affect the menu.
        List<ChecklistItem> _checklistCopy = new ArrayList<>(_checklistItems.size());

        for (int i = 0; i < _checklistItems.size(); i++)
        {
            _checklistCopy.add(_checklistItems.valueAt(i));
        }

        return _checklistCopy;
    }

    /**
     * True when every required checklist item is complete; optional items are ignored, and with no
     * checklist items the result is true.
     */
    public boolean isComplete()
    {
        boolean complete = true;
        // The loop stops at the first required item that is incomplete.
        for (int i = 0; i < _checklistItems.size() && complete; i++)
        {
            ChecklistItem task = _checklistItems.get(_checklistItems.keyAt(i));
            if (task.isRequired())
            {
                complete = task.isComplete();
            }
        }
        return complete;
    }

    /**
     * Returns the Action associated with the given MenuItem. If there is no action associated with the given
     * MenuItem then null is returned.
     *
     * @param item the MenuItem to test for
     * @return the Action associated with the given MenuItem or null
     */
    public Action getMenuItemAction(MenuItem item)
    {
        return _actions.get(item.getItemId(), null);
    }

    /**
     * Adds items to the stored menu without clearing it first, so calling this twice on one menu
     * adds duplicate entries.
     */
    private void refreshMenu()
    {
        for (int i = 0; i < _checklistItems.size(); i++)
        {
            int key = _checklistItems.keyAt(i);
            ChecklistItem item = _checklistItems.get(key);
            // A non-empty alias on the component overrides the item's own name.
            String label = _components.get(key).getAlias();
            if (TextUtils.isEmpty(label))
            {
                label = item.getName();
            }
            if (item.isRequired())
            {
                // Required items are marked with a trailing '*', for example "Signature*".
                label += '*';
            }

            // Checklist items are added before actions, but order follows the index, so mixed
            // components still appear in list order.
            MenuItem menuItem = _menu.add(Menu.NONE, key, key, label);
            menuItem.setCheckable(true);
            menuItem.setChecked(item.isComplete());
        }

        for (int i = 0; i < _actions.size(); i++)
        {
            int key = _actions.keyAt(i);
            Action action = _actions.get(key);
            String label = _components.get(key).getAlias();
            if (TextUtils.isEmpty(label))
            {
                label = action.getLabel();
            }

            _menu.add(Menu.NONE, key, key, label);
        }
    }
}
