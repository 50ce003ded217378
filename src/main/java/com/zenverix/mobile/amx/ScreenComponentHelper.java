/*
 * Decides, from a screen component's type, what the component does when tapped, which checklist
 * item it becomes, whether it is shown and what label it gets. All methods are static and keep no
 * state beyond a shared logger, so callers pass in the manifest, stops and provider on every call.
 * getAction and getChecklistItem treat the first stop in their list as the current stop.
 * isComponentAllowedToDisplay prefers an arrived, not yet departed ABWL stop and falls back to the
 * first stop. isAction and isChecklistItem name exactly the types that getAction and
 * getChecklistItem handle by name, so a new type must be added to both the classifier and its
 * builder.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.text.TextUtils;

import com.zenverix.mobile.amx.businesslogic.ManifestHelper;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.ui.actions.AboutAction;
import com.zenverix.mobile.amx.ui.actions.AcceptDeclineRoutesAction;
import com.zenverix.mobile.amx.ui.actions.Action;
import com.zenverix.mobile.amx.ui.actions.AddEditAnytimeFormAction;
import com.zenverix.mobile.amx.ui.actions.AddGroupStopBreakDelayAction;
import com.zenverix.mobile.amx.ui.actions.AddNonServiceableStopAction;
import com.zenverix.mobile.amx.ui.actions.AddServiceableStopAction;
import com.zenverix.mobile.amx.ui.actions.AddStopAction;
import com.zenverix.mobile.amx.ui.actions.AddStopAfterArrivalAction;
import com.zenverix.mobile.amx.ui.actions.ArriveAndWaitAction;
import com.zenverix.mobile.amx.ui.actions.EditGroupStopAction;
import com.zenverix.mobile.amx.ui.actions.GroupStopSelectionAction;
import com.zenverix.mobile.amx.ui.actions.RouteSharingAction;
import com.zenverix.mobile.amx.ui.actions.SelectStopsForTransferAction;
import com.zenverix.mobile.amx.ui.actions.SendNoteAction;
import com.zenverix.mobile.amx.ui.actions.ShowInventoryAction;
import com.zenverix.mobile.amx.ui.actions.ShowSurveySummaryAction;
import com.zenverix.mobile.amx.ui.actions.StopRedeliverAction;
import com.zenverix.mobile.amx.ui.actions.TrailerDropHookAction;
import com.zenverix.mobile.amx.ui.actions.UndeliverStopAction;
import com.zenverix.mobile.amx.ui.actions.UpdateEquipmentAction;
import com.zenverix.mobile.amx.ui.actions.UpdateNonServiceableStopAction;
import com.zenverix.mobile.amx.ui.actions.ViewLocationCommentsAction;
import com.zenverix.mobile.amx.ui.actions.ViewLocationServiceHistoryAction;
import com.zenverix.mobile.amx.ui.actions.ViewReportsAction;
import com.zenverix.mobile.amx.ui.widget.GeocodeChecklistItem;
import com.zenverix.mobile.amx.ui.widget.IChecklistView;
import com.zenverix.mobile.amx.ui.widget.OrdersChecklistItem;
import com.zenverix.mobile.amx.ui.widget.PreDeliveryChecklistItem;
import com.zenverix.mobile.amx.ui.widget.SignatureChecklistItem;
import com.zenverix.mobile.amx.ui.widget.SurveyChecklistItem;
import com.zenverix.mobile.base.entities.Address;
import com.zenverix.mobile.base.entities.Manifest;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.ScreenComponent;
import com.zenverix.mobile.base.entities.ScreenComponentType;
import com.zenverix.mobile.base.entities.StationaryPoint;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopType;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.Task;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.ArrayList;
import java.util.List;

public class ScreenComponentHelper
{
    /**
     * Shared by every method: warns about unknown action types and logs each stop prepared for a
     * signature checklist item.
     */
    private static final ILog _logger = LogManager.getLogger("ScreenComponentHelper");

    /**
     * Never returns null. Each named type gets its own action, and any other type gets a
     * do-nothing action, so getText can always read a label from the result.
     */
    public static Action getAction(Context context, ScreenComponentFragment fragment, ScreenComponent screenComponent,
                                   Manifest manifest, boolean routeInProgress)
    {
        // An empty stop list leaves the current stop null, and several actions below receive that
        // null unchanged.
        Stop currentStop = manifest.getStops().size() > 0 ? manifest.getStops().get(0) : null;
        Route route = manifest.getRoute();
        switch (screenComponent.getType())
        {
            case About:
                return new AboutAction(context);
            case ViewLocationComments:
                return new ViewLocationCommentsAction(context, currentStop);
            case ViewLocationHistory:
                return new ViewLocationServiceHistoryAction(context, currentStop);
            case SendStopNote:
                return new SendNoteAction(context, currentStop);
            case ShowFormResults:
                return new ShowSurveySummaryAction(context);
            case ViewReceipt:
                return new ViewReportsAction(context);
            case UndeliverStop:
                return new UndeliverStopAction(context, route, currentStop);
            case UpdateEquipment:
                return new UpdateEquipmentAction(context);
            case UpdateNonServiceableStop:
                return new UpdateNonServiceableStopAction(context, currentStop);
            case AddBreak:
            {
                // A route-wide rule picks the paid or unpaid variant, so the same button creates
                // different stop types on different routes.
                StopType unplannedBreakStopType = RouteRules.designateUnplannedStopsAsPaid()
                    ? StopType.PaidBreak : StopType.UnpaidBreak;
                // Order matters: a current group stop wins, then an arrived normal stop. Every
                // other case falls through to a non-serviceable stop. The null checks must come
                // first because the later calls dereference the stop.
                if (currentStop != null && currentStop.isCurrentGroupStop())
                {
                    return new AddGroupStopBreakDelayAction(context, unplannedBreakStopType);
                }
                else if (currentStop != null && currentStop.isArrived() && currentStop.getType().isANormalStop())
                {
                    return new AddStopAfterArrivalAction(context, currentStop, unplannedBreakStopType, routeInProgress,
                        RouteRules.isSuspendStopAllowed(route, currentStop), RouteRules.isUndeliverAllowed(route, currentStop));
                }
                else
                {
                    // Also reached when there is no current stop at all, so this action and the
                    // two rule checks must accept a null stop.
                    return new AddNonServiceableStopAction(context, unplannedBreakStopType, currentStop, manifest, routeInProgress,
                        RouteRules.isSuspendStopAllowed(route, currentStop), RouteRules.isUndeliverAllowed(route, currentStop));
                }
            }
            // Unlike breaks and delays, a layover never takes the group-stop or after-arrival
            // path; it is always a new non-serviceable stop.
            case AddLayover:
            {
                StopType unplannedLayoverStopType = RouteRules.designateUnplannedStopsAsPaid()
                    ? StopType.PaidOvernight : StopType.UnpaidOvernight;
                return new AddNonServiceableStopAction(context, unplannedLayoverStopType, currentStop, manifest, routeInProgress,
                    RouteRules.isSuspendStopAllowed(route, currentStop), RouteRules.isUndeliverAllowed(route, currentStop));
            }
            // Same three-way choice as AddBreak, but the stop type is always Delay, whatever the
            // paid/unpaid rule says.
            case AddDelay:
                if (currentStop != null && currentStop.isCurrentGroupStop())
                {
                    return new AddGroupStopBreakDelayAction(context, StopType.Delay);
                }
                else if (currentStop != null && currentStop.isArrived() && currentStop.getType().isANormalStop())
                {
                    return new AddStopAfterArrivalAction(context, currentStop, StopType.Delay, routeInProgress,
                        RouteRules.isSuspendStopAllowed(route, currentStop), RouteRules.isUndeliverAllowed(route, currentStop));
                }
                else
                {
                    return new AddNonServiceableStopAction(context, StopType.Delay, currentStop, manifest, routeInProgress,
                        RouteRules.isSuspendStopAllowed(route, currentStop), RouteRules.isUndeliverAllowed(route, currentStop));
                }
            case AddServiceableStop:
                // The fragment supplies the result provider keyed by stop type, so results come
                // back to the fragment that built the action.
                return new AddServiceableStopAction(context, fragment.getResultProvider(StopType.Stop));
            case AddUnplannedStop:
                // Takes two result providers, one for ordinary stops and one for depots, plus the
                // current stationary point found in the manifest.
                return new AddStopAction(context, fragment.getResultProvider(StopType.Stop), fragment.getResultProvider(StopType.Depot),
                    manifest.getRoute(), currentStop, ManifestHelper.currentStationaryPoint(manifest.getStationaryPoints()),
                    routeInProgress, RouteRules.isSuspendStopAllowed(route, currentStop));
            case ArriveAndWait:
                return new ArriveAndWaitAction(context, manifest.getRoute(), currentStop);
            case TruckInventory:
                return new ShowInventoryAction(context);
            case AddEditForm:
                return new AddEditAnytimeFormAction(context);
            case RouteSharingServer:
                return new RouteSharingAction(context, true);
            case RedeliverCurrentStop:
                // The fourth argument is passed as null here.
                return new StopRedeliverAction(context, currentStop, manifest.getRoute(), null);
            case TransferStops:
                return new SelectStopsForTransferAction(context);
            case CreateGroupStop:
                return new GroupStopSelectionAction(context);
            case EditGroupStop:
                return new EditGroupStopAction(context);
            case TrailerDropHook:
                return new TrailerDropHookAction(context);
            case AcceptDeclineRoutes:
                return new AcceptDeclineRoutesAction(context);            default:
                _logger.warn("Found unknown ScreenComponentType. Doing nothing");
                // Fallback for types not named above. Its click does nothing, and it is built with
                // 0 as its second argument.
                return new Action(context, 0)
                {
                    @Override
                    public void onClick()
                    {
                    }
                };
        }
    }

    /**
     * Throws IndexOutOfBoundsException on an empty stop list and IllegalArgumentException for a
     * survey with no matching assignment or a non-checklist type. Returns null only for a
     * signature item with no tasks. Tasks come from TaskHelper, which may create them.
     */
    public static IChecklistView.ChecklistItem getChecklistItem(Context context, ScreenComponent screenComponent, ManifestProvider provider,
                                                 List<Stop> reorderedStops, List<SurveyAssignment> surveyAssignments)
    {
        // Precondition: reorderedStops is not empty. Its first element is taken as the current
        // stop for the geocode, order, scan and survey items.
        Stop currentStop = reorderedStops.get(0);
        ArrayList<Stop> deliverableStops = new ArrayList<>();
        for (Stop stop : reorderedStops)
        {
            // Undeliverable stops and ABWL-type stops are left out. For stops [A normal, B
            // undeliverable, C ABWL], only A is deliverable.
            if (!stop.isUndeliverable() && !stop.getType().isABWL())
            {
                deliverableStops.add(stop);
            }
        }
        switch (screenComponent.getType())
        {
            case Geocode:
                // Built from the current stop only, and unlike the order, scan and signature items
                // its completion status is not refreshed here.
                return new GeocodeChecklistItem(context, currentStop,
                    TaskHelper.getOrCreateStopTask(currentStop, ScreenComponentType.Geocode));
            case VerifyOrders:
            {
                OrdersChecklistItem item = new OrdersChecklistItem(context,
                    TaskHelper.getOrCreateStopTask(currentStop, ScreenComponentType.VerifyOrders), deliverableStops);
                // Refreshed before returning so the item reflects the task's current state as soon
                // as it is shown.
                item.updateCompletionStatus();
                return item;
            }
            case PreDeliveryScan:
            {
                PreDeliveryChecklistItem item = new PreDeliveryChecklistItem(context,
                    TaskHelper.getOrCreateStopTask(currentStop, ScreenComponentType.PreDeliveryScan), deliverableStops);
                item.updateCompletionStatus();
                return item;
            }
            case Signature:
            {
                // When order signatures are on, each stop's orders are listed and attached under
                // the stop's identity. Otherwise stops carry no order children.
                boolean bigOrders = RouteRules.isOrderSignaturesEnabled();

                // Root of a tree with one child per signed stop, each holding one child per order
                // when order signatures are on.
                QuantityItemIdentity signatureIdentity = new QuantityItemIdentity();
                ArrayList<Task> tasks = new ArrayList<>();
                for (Stop stop : deliverableStops)
                {
                    // A hidden stop contributes neither an identity nor a task.
                    if (stop.shouldHideSignatureTask())
                    {
                        continue;
                    }
                    // A stop without a location logs an empty id and an empty address line instead
                    // of failing.
                    String stopId = stop.getLocation() == null ? "" : stop.getLocation().getId();
                    Address address = stop.getLocation() == null ? null : stop.getLocation().getAddress();
                    String addressLine1 = address == null ? "" : address.getLine1();
                    StringBuilder orderText = new StringBuilder();
                    QuantityItemIdentity stopIdentity = new QuantityItemIdentity(stop);
                    if (bigOrders)
                    {
                        ArrayList<Order> orders = provider.getOrdersFor(stop);
                        for (int i = 0; i < orders.size(); i++)
                        {
                            Order order = orders.get(i);
                            orderText.append(order.getOrderId());
                            QuantityItemIdentity orderIdentity = new QuantityItemIdentity(order);
                            stopIdentity.addChildIdentity(orderIdentity);

                            // A separator goes between orders, not after the last, so orders A, B
                            // and C give "A, B, C".
                            if (i + 1 < orders.size())
                            {
                                orderText.append(", ");
                            }
                        }
                    }
                    // Added even when no orders were attached, so each non-hidden deliverable stop
                    // has exactly one child identity.
                    signatureIdentity.addChildIdentity(stopIdentity);
                    _logger.infoFormat("Preparing check list item %s for stop %d - %s, %s with order to sign: %s",
                        screenComponent.getType().name(), stop.getInternalStopId(), stopId, addressLine1, orderText);
                    tasks.add(TaskHelper.getOrCreateStopTask(stop, ScreenComponentType.Signature));
                }
                // No tasks means there were no deliverable stops or every one hid its signature
                // task. Callers must then handle a null item.
                if (tasks.size() == 0)
                {
                    return null;
                }
                SignatureChecklistItem item = new SignatureChecklistItem(context, tasks, signatureIdentity);
                item.updateCompletionStatus();
                return item;
            }
            case Survey:
            {
                for (SurveyAssignment assignment : surveyAssignments)
                {
                    // The first assignment whose survey key value matches the component's related
                    // server entity key wins, and later ones are ignored.
                    if (assignment.getSurveyKey().getValue() == screenComponent.getRelatedServerEntityKey())
                    {
                        // The survey's description is passed to the item alongside the task
                        // created for the current stop.
                        Survey survey = provider.getSurvey(assignment.getSurveyKey());
                        return new SurveyChecklistItem(context,
                            TaskHelper.getOrCreateSurveyTask(assignment, PerformedAt.Stop, currentStop), assignment, survey.getDescription());
                    }
                }
                // Reached when no assignment matches, including when the assignment list is empty.
                throw new IllegalArgumentException("Unknown survey key: " + screenComponent.getRelatedServerEntityKey());
            }
            default:
                // Any type outside the five checklist types is rejected here rather than returning
                // null.
                throw new IllegalArgumentException("Unknown checklist component: " + screenComponent);
        }
    }

    /**
     * True for the same 24 types getAction handles by name, so it tells whether getAction returns
     * a real action or its do-nothing fallback.
     */
    public static boolean isAction(ScreenComponent screenComponent)
    {
        switch (screenComponent.getType())
        {
            case About:
            case ViewLocationComments:
            case ViewLocationHistory:
            case SendStopNote:
            case ShowFormResults:
            case ViewReceipt:
            case UndeliverStop:
            case UpdateEquipment:
            case UpdateNonServiceableStop:
            case AddBreak:
            case AddLayover:
            case AddDelay:
            case AddServiceableStop:
            case AddUnplannedStop:
            case ArriveAndWait:
            case TruckInventory:
            case AddEditForm:
            case RouteSharingServer:
            case RedeliverCurrentStop:
            case TransferStops:
            case CreateGroupStop:
            case EditGroupStop:
            case TrailerDropHook:
            case AcceptDeclineRoutes:
                return true;
            default:
                return false;
        }
    }

    /**
     * Answers by consulting the RouteRules check for the component's type. Some checks also use
     * the route state, the current stationary point and whether any normal deliverable stop
     * exists. Types with no case below are never displayed.
     */
    public static boolean isComponentAllowedToDisplay(ScreenComponent screenComponent, ManifestProvider provider,
                                                      Manifest manifest, List<Stop> reorderedStops, boolean routeInProgress)
    {
        Route route = manifest.getRoute();
        Stop currentStop = null;
        // There is no break, so the last matching stop wins. For [A normal, B ABWL arrived but not
        // departed], B is current.
        for (Stop stop : reorderedStops)
        {
            if (stop.getArrive().getActual() != null && stop.getDepart().getActual() == null && stop.getType().isABWL())
            {
                currentStop = stop;
            }
        }
        if (currentStop == null)
        {
            // With no such ABWL stop, the first stop is current, or null for an empty list. The
            // rule checks below then receive that null.
            currentStop = reorderedStops.size() > 0 ? reorderedStops.get(0) : null;
        }

        // Becomes false at the first normal stop that is not undeliverable. It stays true for an
        // empty list, which hides VerifyOrders, Signature and PreDeliveryScan.
        boolean hasOnlyAbwlStops = true;
        for (Stop stop : reorderedStops)
        {
            if (stop.getType().isANormalStop() && !stop.isUndeliverable())
            {
                hasOnlyAbwlStops = false;
                break;
            }
        }

        StationaryPoint currentStationaryPoint = ManifestHelper.currentStationaryPoint(manifest.getStationaryPoints());
        // The route state is derived from the route, the chosen current stop and the current
        // stationary point, and several cases below use it.
        Route.State currentState = ManifestHelper.currentState(route, currentStop, currentStationaryPoint);

        // Computed for every type. The null check short-circuits, so orders are never requested
        // for a missing stop.
        boolean isVerifyOrdersAllowed = currentStop != null
            && RouteRules.isVerifyOrdersAllowed(currentState, route, currentStop,
            provider.getOrdersFor(currentStop));

        switch (screenComponent.getType())
        {
            case ViewLocationComments:
                return RouteRules.isViewLocationCommentsAllowed(currentStop);
            case ViewLocationHistory:
                return RouteRules.isViewServiceHistoryAllowed(currentStop);
            case SendStopNote:
                return RouteRules.isAddStopNoteAllowed(route, reorderedStops, currentStationaryPoint);
            case ShowFormResults:
                return RouteRules.isShowFormResultsAllowed(currentState,
                    provider.getSentSurveyAssignmentsFor(PerformedAt.PreRoute, PerformedAt.Anytime, PerformedAt.PreStart).size() != 0);
            case ViewReceipt:
                return RouteRules.isViewReceiptAllowed(route, reorderedStops, provider.arePrintTemplatesAvailable());
            case UndeliverStop:
                return RouteRules.isUndeliverAllowed(route, currentStop);
            case UpdateEquipment:
                // Hidden whenever trailer drop/hook is allowed, so the two never show together.
                return RouteRules.isEquipmentUpdateAllowed(route, currentState) && !RouteRules.isTrailerDropHookAllowed(route, currentState, currentStop);
            case UpdateNonServiceableStop:
                return RouteRules.isAdjustDelaysAllowed(currentStop);
            case AddBreak:
                return RouteRules.isAddBreakAllowed(route, currentStop, routeInProgress);
            case AddLayover:
                return RouteRules.isAddLayoverAllowed(route, currentStop);
            case AddDelay:
                return RouteRules.isAddDelayAllowed(route, currentStop, routeInProgress);
            case AddServiceableStop:
                return RouteRules.isAddServiceableStopAllowed(route);
            case AddUnplannedStop:
                return RouteRules.isAddStopAllowed(route, currentStop, routeInProgress);
            case ArriveAndWait:
                return RouteRules.isArriveAndWaitAtStopAllowed(currentStop);
            case TruckInventory:
                return RouteRules.areQuantitiesEnabled();
            case AddEditForm:
                return RouteRules.isAddEditAnytimeFormAllowed()
                    && provider.getSurveyAssignmentsFor(PerformedAt.Anytime, null,true).size() > 0;
            case RouteSharingServer:
                return RouteRules.isRouteSharingAllowed(manifest);
            case VerifyOrders:
                // Needs at least one normal deliverable stop as well as the order rule.
                // PreDeliveryScan adds its own enable flag to these same two checks.
                return !hasOnlyAbwlStops && isVerifyOrdersAllowed;
            case Geocode:
                return RouteRules.isStopGeocodeAllowed(currentState, route, currentStop);
            case Signature:
                return !hasOnlyAbwlStops && RouteRules.isSignatureAllowed(route, currentStop);
            case Survey:
            // Survey and Surveys share one rule, although only Survey can be built as a checklist
            // item.
            case Surveys:
                return RouteRules.isSurveyAllowed(route, currentStop);
            case PreDeliveryScan:
                return !hasOnlyAbwlStops && isVerifyOrdersAllowed && RouteRules.isPreDeliveryScanEnabled();
            case RedeliverCurrentStop:
                return RouteRules.isSuspendStopAllowed(route, currentStop);
            case TransferStops:
                return RouteRules.isTransferStopsAllowed(route);
            case CreateGroupStop:
                return RouteRules.isGroupStopsAllowed(route, currentState, currentStop);
            case EditGroupStop:
                return RouteRules.isEditGroupStopsAllowed(currentState);
            case TrailerDropHook:
                return RouteRules.isTrailerDropHookAllowed(route, currentState, currentStop);
            case AcceptDeclineRoutes:
                return RouteRules.isRouteTenderingEnabled(route);

        }
        // Reached by types with no case above, such as About, so those are never shown by this
        // method.
        return false;
    }

    /**
     * The same five types that getChecklistItem builds by name; any other type makes
     * getChecklistItem throw.
     */
    public static boolean isChecklistItem(ScreenComponent screenComponent)
    {
        switch (screenComponent.getType())
        {
            case VerifyOrders:
            case Geocode:
            case Signature:
            case Survey:
            case PreDeliveryScan:
                return true;
            default:
                return false;
        }
    }

    /**
     * A non-empty alias wins, and TextUtils.isEmpty treats null as empty. Otherwise a whole action
     * is built just to read its label, so getAction's inputs must be valid even when only the text
     * is wanted.
     */
    public static String getText(Context context, ScreenComponentFragment fragment, ScreenComponent component,
                                 Manifest manifest, boolean routeInProgress)
    {
        if (TextUtils.isEmpty(component.getAlias()))
        {
            return getAction(context, fragment, component, manifest, routeInProgress).getLabel();
        }
        else
        {
            return component.getAlias();
        }
    }
}
