package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.ui.IResultProvider;
import com.zenverix.mobile.amx.ui.widget.QuickActionView;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentDisplay;
import com.zenverix.mobile.base.entities.ScreenConfigurationType;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.SurveyAssignment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Base fragment for editing or viewing a stop that has ScreenComponent's (like Form Buttons and User Inputs). Uses
 * the manifest provider to populate the UI including the editing components and QuickAction buttons.
 */
public abstract class ScreenComponentFragment extends RouteFragment
{
    private Manifest _manifest;
    /**
     * Holds components of every display type together, keyed by component; insertion order is
     * kept, so lists returned per type follow the order in which the provider returned them.
     */
    private LinkedHashMap<ScreenComponent, ScreenComponentDisplay> _screenComponents = new LinkedHashMap<>();
    private QuickActionView _quickActionView;
    /**
     * View id of the QuickActionView within this fragment's layout, resolved in onActivityCreated.
     */
    private final int _quickActionResourceId;

    ScreenComponentFragment(final int layoutId, final int quickActionResourceId)
    {
        super(layoutId);
        _quickActionResourceId = quickActionResourceId;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        final View view = getView();
        if (view != null)
        {
            // The quick action view stays null when there is no view, and refreshQuickActions
            // would then fail.
            _quickActionView = (QuickActionView)view.findViewById(_quickActionResourceId);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(com.zenverix.mobile.amx.lib.R.id.add_edit_anytime_form);
    }

    void refreshQuickActions(final ManifestProvider manifestProvider)
    {
        // First remove the existing buttons
        _quickActionView.clearQuickActionButtons();

        // Passing refresh as true rebuilds the cached quick action components before the buttons
        // are made.
        List<ScreenComponent> screenComponents = getScreenComponents(manifestProvider, ScreenComponentDisplay.QuickAction, true);
        boolean canProceed = canProceed(manifestProvider);

        for (ScreenComponent screenComponent : screenComponents)
        {
            // Components that are not actions get no button.
            if (!ScreenComponentHelper.isAction(screenComponent))
            {
                continue;
            }

            //Acquire a new button, or quit if we've run out of buttons
            TextView button = _quickActionView.addQuickActionButton();
            // A null button means the view has no more buttons, so the remaining components are
            // not shown.
            if (button == null)
            {
                break;
            }

            //Make the new button visible
            button.setVisibility(View.VISIBLE);

            //Set the button's caption
            button.setText(ScreenComponentHelper.getText(getActivity(), this, screenComponent, _manifest, canProceed));

            //Give the button a click handler
            button.setOnClickListener(ScreenComponentHelper.getAction(getActivity(), this, screenComponent,
                    _manifest, canProceed));

        }
    }

    /**
     * Gets a list of screen components. The list of screen components is sorted by their order in the form.
     *
     * @return A list of screen components.
     */
    List<ScreenComponent> getScreenComponents(final ManifestProvider manifestProvider, final ScreenComponentDisplay display,
        boolean refresh)
    {
        // Without refresh, the cached components of this display type are returned unchanged.
        if (refresh)
        {
            final boolean canProceed = canProceed(manifestProvider);
            // Only entries of the requested display type are dropped, so cached components of
            // other types survive this refresh.
            removeScreenComponentsOfType(display);
            // This needs the manifest to be set beforehand, since getManifest is dereferenced
            // here.
            final List<Stop> stops = getManifest().getStops();

            for (ScreenComponent component : manifestProvider.getScreenComponents(getConfigurationType(), display,
                    getSurveyAssignments()))
            {
                if (ScreenComponentHelper.isComponentAllowedToDisplay(component, manifestProvider, _manifest, stops, canProceed))
                {
                    // A component already cached under another display type is moved to this one,
                    // since the map holds one display per component.
                    _screenComponents.put(component, display);
                }
            }
        }

        return getScreenComponentsOfType(display);
    }

    private void removeScreenComponentsOfType(ScreenComponentDisplay componentType)
    {
        Iterator<ScreenComponent> iterator = _screenComponents.keySet().iterator();
        while (iterator.hasNext())
        {
            ScreenComponent next = iterator.next();
            if (_screenComponents.get(next) == componentType)
            {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the key set.
                iterator.remove();
            }
        }
    }

    private List<ScreenComponent> getScreenComponentsOfType(ScreenComponentDisplay componentType)
    {
        List<ScreenComponent> screenComponents = new ArrayList<>();
        for (ScreenComponent screenComponent : _screenComponents.keySet())
        {
            if (_screenComponents.get(screenComponent) == componentType)
            {
                screenComponents.add(screenComponent);
            }
        }

        return screenComponents;
    }

    /**
     * Gets the current manifest. This can be called from outside the fragment but should only be used by the fragment.
     *
     * @return The current manifest.
     */
    protected Manifest getManifest()
    {
        return _manifest;
    }

    /**
     * Sets the manifest. This should only be called from within the fragment.
     *
     * @param manifest The manifest.
     */
    protected void setManifest(final Manifest manifest)
    {
        _manifest = manifest;
    }

    /**
     * Return the result provider for this stop.
     *
     * @param stopType The stop type.
     * @return The result provider, or null if none exists.
     */
    protected IResultProvider getResultProvider(StopType stopType)
    {
        // The base class has no result provider for any stop type, and subclasses override this to
        // supply one.
        return null;
    }

    // region Abstract methods

    /**
     * Get whether the stop is ready to be completed. This is used to get the appropriate button captions.
     *
     * @param manifestProvider The manifest provider.
     * @return True if the stop is ready to be completed.
     */
    abstract boolean canProceed(ManifestProvider manifestProvider);

    /**
     * Returns the screen configuration type for this stop.
     *
     * @return The screen configuration type for this stop.
     */
    protected abstract ScreenConfigurationType getConfigurationType();

    /**
     * Gets a list of survey assignments.
     *
     * @return A list of survey assignments.
     */
    protected abstract List<SurveyAssignment> getSurveyAssignments();

    // endregion
}
