/*
 * Shows the current manifest as a preview. Each refresh reloads the manifest for the current stop
 * status, sets the status text from a presenter built on it, and shows either the stop details or
 * the route details, never both. The secondary action shows the stops and the primary action
 * clears the route.
 */
package com.zenverix.mobile.amx;

import android.os.Bundle;
import android.view.View;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.ui.actions.ClearRouteAction;
import com.zenverix.mobile.amx.ui.actions.ShowStopsAction;
import com.zenverix.mobile.amx.ui.presenters.ManifestPresenter;
import com.zenverix.mobile.amx.ui.widget.RouteDetailsView;
import com.zenverix.mobile.amx.ui.widget.StopDetailsView;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Stop;

public class PreviewRouteFragment extends RouteFragment {
    private RouteDetailsView _routeDetails;
    private StopDetailsView _stopDetails;

    public PreviewRouteFragment() {
        super(com.zenverix.mobile.amx.lib.R.layout.fragment_previewroute);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both detail views are looked up here, after the activity is created, so refreshView must
        // not run before this method has set both fields.
        _routeDetails = getView().findViewById(com.zenverix.mobile.amx.lib.R.id.previewroute_route_details);
        _routeDetails.setIsPreview(true);
        _stopDetails = getView().findViewById(com.zenverix.mobile.amx.lib.R.id.previewroute_stop_details);

        setSecondaryAction(new ShowStopsAction(getActivity()));
        setPrimaryAction(new ClearRouteAction(getActivity()));

        refreshView();
    }

    @Override
    public void refreshView() {
        Manifest manifest = new ManifestProvider().getManifest(Stop.Status.Current);
        ManifestPresenter presenter = new ManifestPresenter(getActivity(), manifest);

        setStatusText(presenter.getManifestStateString());

        // The presenter picks which view is visible. The hidden one gets GONE so it takes no
        // layout space, and only the visible one is given data.
        if (presenter.shouldShowStopDetails()) {
            _routeDetails.setVisibility(View.GONE);
            _stopDetails.setVisibility(View.VISIBLE);
            _stopDetails.setDataEntities(manifest, manifest.getAlerts());
        } else {
            _routeDetails.setVisibility(View.VISIBLE);
            _stopDetails.setVisibility(View.GONE);
            _routeDetails.setDataEntity(manifest.getRoute());
        }
    }
}
