package com.zenverix.mobile.amx.businesslogic;

import com.zenverix.mobile.amx.TaskHelper;
import com.zenverix.mobile.amx.data.access.AlertDataAccess;
import com.zenverix.mobile.amx.data.access.ConsigneeHistoryDataAccess;
import com.zenverix.mobile.amx.data.access.DatabaseConnectionPool;
import com.zenverix.mobile.amx.data.access.FormControlDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceReadDataAccess;
import com.zenverix.mobile.amx.data.access.FormControlInstanceWriteDataAccess;
import com.zenverix.mobile.amx.data.access.LineItemDataAccess;
import com.zenverix.mobile.amx.data.access.OrderDataAccess;
import com.zenverix.mobile.amx.data.access.RouteDataAccess;
import com.zenverix.mobile.amx.data.access.StopDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentReadDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyAssignmentWriteDataAccess;
import com.zenverix.mobile.amx.data.access.SurveyDataAccess;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.StopPresenter;
import com.zenverix.mobile.amx.util.LockHelper;
import com.zenverix.mobile.base.businesslogic.ManifestChangeSource;
import com.zenverix.mobile.base.data.access.DatabaseConnection;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.DateTimeSet;
import com.zenverix.mobile.base.entities.DetailLevel;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.LineItem;
import com.zenverix.mobile.base.entities.Notification;
import com.zenverix.mobile.base.entities.Order;
import com.zenverix.mobile.base.entities.OrderWithLineItems;
import com.zenverix.mobile.base.entities.Quantity;
import com.zenverix.mobile.base.entities.QuantityItemIdentity;
import com.zenverix.mobile.base.entities.QuantityItemSource;
import com.zenverix.mobile.base.entities.QuantityPart;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.entities.Stop;
import com.zenverix.mobile.base.entities.StopWithOrdersWithLineItems;
import com.zenverix.mobile.base.entities.Survey;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyList;
import com.zenverix.mobile.base.entities.SurveyWithQuestions;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Server-side stop updates for the mobile manifest, applied on top of the base manipulator.
 */
public class ManifestManipulator extends com.zenverix.mobile.base.businesslogic.ManifestManipulator
{
	private final ILog _logger = LogManager.getLogger("ManifestManipulator");

	/**
	 * Applies a batch of stops from the server in one transaction. Nothing is written once the
	 * route has arrived. Notifications and the change event are raised only after the connection
	 * is returned.
	 */
	public void serverUpdateStop(int notificationId, Collection<StopWithOrdersWithLineItems> stopsWithDetails, List<Alert> alerts,
						   List<SurveyAssignment> surveyAssignments, SurveyList surveyList, boolean isMobileGenerated,
						   Date newUpdatedPlannedArrivalTime, Date newUpdatedPlannedDepartureTime, Date newUpdatedPlannedCompletionTime)
	{
		try
		{
			_logger.infoFormat("serverUpdateStop: stopsWithDetails: %s, alerts: %s, surveyAssignments: %s, isMobileGenerated: %b, newUpdatedPlannedArrivalTime: %s, newUpdatedPlannedDepartureTime: %s, newUpdatedPlannedCompletionTime: %s",
					stopsWithDetails, alerts, surveyAssignments, isMobileGenerated, newUpdatedPlannedArrivalTime,
					newUpdatedPlannedDepartureTime, newUpdatedPlannedCompletionTime);

			HashMap<Stop, String> messages = new HashMap<>();
			List<Stop> addedStops = new ArrayList<>();
			List<Stop> modifiedStops = new ArrayList<>();
			boolean refreshCurrentStop = false;

			// Writes are committed only if setTransactionSuccessful is reached. Any exception, or
			// the early return for mobile-generated messages, leaves every change in the batch
			// uncommitted.
			DatabaseConnection connection = DatabaseConnectionPool.getTransaction();

			try
			{
				RouteDataAccess routeDataAccess = new RouteDataAccess(connection);
				ManifestProvider provider = new ManifestProvider(connection);

				// is the route arrived?
				Route currentRoute = routeDataAccess.retrieveFirst();

				if (!currentRoute.getArrive().isComplete())
				{
					StopDataAccess stopDataAccess = new StopDataAccess(connection);
					OrderDataAccess orderDataAccess = new OrderDataAccess(connection);
					LineItemDataAccess lineItemDataAccess = new LineItemDataAccess(connection);
					AlertDataAccess alertDataAccess = new AlertDataAccess(connection);
					SurveyAssignmentWriteDataAccess surveyAssignmentWriteDataAccess = new SurveyAssignmentWriteDataAccess(connection);
					FormControlInstanceReadDataAccess formControlInstanceReadDataAccess = new FormControlInstanceReadDataAccess(connection);
					FormControlInstanceWriteDataAccess formControlInstanceWriteDataAccess = new FormControlInstanceWriteDataAccess(connection);
					ConsigneeHistoryDataAccess consigneeHistoryDataAccess = new ConsigneeHistoryDataAccess(connection);
					SurveyDataAccess surveyDataAccess = new SurveyDataAccess(connection);
					FormControlDataAccess formControlDataAccess = new FormControlDataAccess(connection);

					// if it's a mobile-generated message whose stops all exist already, we ignore it
					if (isMobileGenerated)
					{
						// An empty batch counts as "all exist", so an empty mobile-generated
						// message is ignored too.
						boolean allExist = true;

						for (StopWithOrdersWithLineItems stopWithDetails : stopsWithDetails)
						{
							Stop existingStop = stopDataAccess.retrieveByInternalStopId(
									stopWithDetails.getStop().getInternalStopId());
							if ((existingStop == null))
							{
								allExist = false;
							}
						}

						if (allExist)
						{
							_logger.debugFormat("serverUpdateStop ignoring message since it was generated by the mobile.");
							// The finally block still returns the connection, but no commit,
							// notification or change event happens.
							return;
						}
					}

					// We can have multiple stops and orders in this package
					for (StopWithOrdersWithLineItems stopWithDetails : stopsWithDetails)
					{
						// process stop
						if ((stopWithDetails == null || stopWithDetails.getStop() == null))
						{
							_logger.debug("serverUpdateStop can't update null stop");
							continue;
						}

						Stop newStop = stopWithDetails.getStop();

						// Add new form control definitions
						if (surveyList.isUpdated())
						{
							List<Survey> existingSurveys = surveyDataAccess.retrieveAllSurveys();
							List<Survey> newSurveys = new ArrayList<>();
							List<FormControl> newFormControls = new ArrayList<>();

							for (SurveyWithQuestions surveyWithQuestions : surveyList.getList())
							{
								Survey newSurvey = surveyWithQuestions.getSurvey();
								if (!existingSurveys.contains(newSurvey))
								{
									newSurveys.add(newSurvey);
									newFormControls.addAll(surveyWithQuestions.getFormControls());
								}
							}

							if (newSurveys.size() > 0)
							{
								List<FormControl> existingFormControls = formControlDataAccess.retrieveAllFormControls();
								List<FormControl> formControlsToAdd = new ArrayList<>();
								for (FormControl formControl : newFormControls)
								{
									if (!existingFormControls.contains(formControl))
									{
										formControlsToAdd.add(formControl);
									}
								}
								surveyDataAccess.insertAll(newSurveys);
								formControlDataAccess.insertAll(formControlsToAdd);
							}
						}

						// validate custom forms
						List<SurveyAssignment> validSurveyAssignments = new ArrayList<>();
						for (SurveyAssignment surveyAssignment : surveyAssignments)
						{
							// Only assignments for this stop are kept. Invalid ones are logged and
							// dropped, and later that counts as removal from an existing stop.
							if (surveyAssignment.getInternalStopId() == newStop.getInternalStopId())
							{
								if (provider.isAssignmentValid(surveyAssignment))
								{
									validSurveyAssignments.add(surveyAssignment);
								}
								else
								{
									_logger.warnFormat("Invalid custom form assignment %s", surveyAssignment);
								}
							}
						}

						_logger.infoFormat("serverUpdateStop notificationId:%d internalStopId:%d",
								notificationId,
								newStop.getInternalStopId());

						// find existing stop
						Stop existingStop = stopDataAccess.retrieveByInternalStopId(newStop.getInternalStopId());

						setupInitialQuantity(newStop.getQuantity(), DetailLevel.Stop);

						if (existingStop != null)
						{
							_logger.debugFormat("serverUpdateStop updating existing stop");

							// When the dispatcher may modify the current stop, only departed stops are kept;
							// otherwise arrived and current stops are kept as well.
							boolean canUpdate;
							// With dispatcher editing of the current stop enabled, any stop not
							// yet departed may change. Otherwise only stops neither arrived nor
							// current may change.
							if(RouteRules.isDispatcherModifyingCurrentStopEnabled())
							{
								canUpdate = !existingStop.getDepart().isComplete();
							}
							else
							{
								canUpdate = !existingStop.isArrived() && !existingStop.isCurrent();
							}

							// This is set before the canUpdate check, so a current stop that is
							// skipped still flags a refresh. The flag is never cleared, so every
							// later stop in the batch also gets its tasks recalculated.
							if (existingStop.isCurrent())
							{
								refreshCurrentStop = true;
							}

							if (!canUpdate)
							{
								_logger.debug("serverUpdateStop unable to modify current or past stop");
								continue;
							}

							if (RouteRules.isNewSignatureRequiredForQuantityChanges()
									&& LockHelper.isLocked(new QuantityItemIdentity(newStop)))
							{
								LockHelper.unlock(newStop);
							}
							// The server copy replaces the stored row. It keeps the local key,
							// consignee and actual sequence, and clears service end.
							newStop.getKey().setValue(existingStop.getKey().getValue());
							newStop.setConsignee(existingStop.getConsignee());
							newStop.setServiceEnd(new DateTimeSet(null, null));
							newStop.setActualSequence(existingStop.getActualSequence());

							// if existing stop is current, quantities are not overwritten
							boolean isCurrentStop = existingStop.isCurrent();

							// A current stop's row is left as it is. Only its orders and line
							// items are merged below.
							if (!isCurrentStop)
								stopDataAccess.update(newStop);

							List<Order> existingOrders = orderDataAccess.retrieveForStop(newStop);
							// The list must be sorted with IDENTITY_ORDER, the same comparator
							// binarySearch uses, or lookups can miss existing orders.
							Collections.sort(existingOrders, Order.IDENTITY_ORDER);

							DetailLevel captureLevel = RouteRules.getCurrentDetailLevel();

							Iterator<OrderWithLineItems> orderWithLineItemsIterator =
									stopWithDetails.getOrdersWithLineItems().iterator();
							while (orderWithLineItemsIterator.hasNext())
							{
								OrderWithLineItems orderWithLineItems = orderWithLineItemsIterator.next();
								Order newOrder = orderWithLineItems.getOrder();
								int orderIndex = Collections.binarySearch(existingOrders, newOrder, Order.IDENTITY_ORDER);
								Order existingOrder = orderIndex >= 0 ? existingOrders.get(orderIndex) : null;

								setupInitialQuantity(newOrder.getQuantity(), DetailLevel.Order);

								if (existingOrder == null)
								{
									_logger.debug("adding new order");
									newOrder.setSource(QuantityItemSource.DISPATCHER_ADDED);
									orderDataAccess.insert(newOrder);

									for (LineItem newLineItem : orderWithLineItems.getLineItems())
									{
										setupInitialQuantity(newLineItem.getQuantity(), DetailLevel.LineItem);
										lineItemDataAccess.insert(newLineItem, QuantityItemSource.DISPATCHER_ADDED);
									}
								}
								else
								{
									// order exists
									if (RouteRules.isNewSignatureRequiredForQuantityChanges()
											&& LockHelper.isLocked(new QuantityItemIdentity(existingOrder)))
									{
										LockHelper.unlock(new QuantityItemIdentity(existingOrder));
									}

									// At order capture level, the driver's captured quantities on
									// the current stop survive. Only the Planned part comes from
									// the server.
									if (isCurrentStop && captureLevel == DetailLevel.Order)
									{
										QuantityPart orderPlannedQuantity = newOrder.getQuantity().get(
												Quantity.ComponentPart.Planned);
										newOrder.setQuantity(existingOrder.getQuantity());
										newOrder.getQuantity().set(Quantity.ComponentPart.Planned, orderPlannedQuantity);
									}

									_logger.debug("updating existing order");

									newOrder.setKey(existingOrder.getKey());
									// Keeps the stored signature reference attached to the
									// replacement order.
									newOrder.getSignatureKey().setValue(existingOrder.getSignatureKey().getValue());

									orderDataAccess.update(newOrder);

									List<LineItem> existingLineItems = lineItemDataAccess.retrieveForOrder(newOrder);
									// Natural ordering is what the binarySearch below relies on.
									Collections.sort(existingLineItems);

									Iterator<LineItem> newLineItemIterator = orderWithLineItems.getLineItems().iterator();

									while (newLineItemIterator.hasNext())
									{
										LineItem newLineItem = newLineItemIterator.next();
										int lineItemIndex = Collections.binarySearch(existingLineItems,
												newLineItem);
										LineItem existingLineItem = lineItemIndex >= 0 ?
												existingLineItems.get(lineItemIndex) : null;

										setupInitialQuantity(newLineItem.getQuantity(), DetailLevel.LineItem);

										if (existingLineItem == null)
										{
											_logger.debug("adding new line item");
											lineItemDataAccess.insert(newLineItem, QuantityItemSource.DISPATCHER_ADDED);
										}
										else
										{
											// line item exists
											_logger.debug("updating existing line item");

											// On the current stop, captured line item quantities
											// are kept whatever the capture level. Only Planned is
											// taken from the server.
											if (isCurrentStop)
											{
												QuantityPart lineItemPlannedQuantity = newLineItem.getQuantity().get(
														Quantity.ComponentPart.Planned);
												newLineItem.setQuantity(existingLineItem.getQuantity());
												newLineItem.getQuantity().set(Quantity.ComponentPart.Planned,
														lineItemPlannedQuantity);
											}

											newLineItem.getKey().setValue(
													existingLineItem.getKey().getValue());
											lineItemDataAccess.update(newLineItem);

											// Matched items are removed, so whatever is left
											// afterwards was dropped by the server. Removal keeps
											// the list sorted for later searches.
											existingLineItems.remove(lineItemIndex);
										}
									}

									// remove deleted line items
									newLineItemIterator = existingLineItems.iterator();
									while (newLineItemIterator.hasNext())
									{
										lineItemDataAccess.delete(newLineItemIterator.next().getKey());
									}

									if (captureLevel == DetailLevel.LineItem)
									{
										// Rolls up whenever line items were deleted or sent. An
										// order with neither keeps its own quantity.
										if (existingLineItems.size() > 0
												|| orderWithLineItems.getLineItems().size() > 0)
										{
											rollupOrder(connection, lineItemDataAccess, newOrder);
										}
									}

									// As with line items, leftover orders are those missing from
									// the server copy.
									existingOrders.remove(orderIndex);
								}
							}

							// remove deleted orders
							Iterator<Order> orderIterator = existingOrders.iterator();
							while (orderIterator.hasNext())
							{
								Order order = orderIterator.next();

								// Line items go first so no orphaned rows remain for the deleted
								// order.
								List<LineItem> lineItems = lineItemDataAccess.retrieveForOrder(order);
								for (LineItem li : lineItems)
								{
									lineItemDataAccess.delete(li.getKey());
								}

								orderDataAccess.delete(order.getKey());
							}

							// update any rollups
							rollupStop(connection, orderDataAccess, newStop);

							// update any alerts
							if (alerts != null && !alerts.isEmpty())
							{
								for (Alert alert : alertDataAccess.getAlertsFor(newStop))
								{
									alertDataAccess.delete(alert.getKey());
								}
								alertDataAccess.insertAll(alerts);
							}

							// update any custom forms
							List<SurveyAssignment> existingAssignments =
									new SurveyAssignmentReadDataAccess(connection).retrieveStaticSurveyAssignmentsForStop(
											existingStop);

							for (SurveyAssignment surveyAssignment : existingAssignments)
							{
								if (!validSurveyAssignments.contains(surveyAssignment))
								{
									// Responses are deleted before their assignment so no response
									// is left without it.
									for (FormControlInstance response : formControlInstanceReadDataAccess.retrieveResponsesFor(
											surveyAssignment, false))
									{
										formControlInstanceWriteDataAccess.delete(response.getKey());
									}

									surveyAssignmentWriteDataAccess.delete(surveyAssignment.getKey());
								}
							}

							for (SurveyAssignment newSurveyAssignment : validSurveyAssignments)
							{
								// Already-present assignments are not reinserted, which keeps
								// their existing responses.
								if (!existingAssignments.contains(newSurveyAssignment))
									surveyAssignmentWriteDataAccess.insert(newSurveyAssignment);
							}

							// set the message for the notification
							modifiedStops.add(newStop);
							messages.put(newStop, connection.getContext().getString(R.string.stop_modified_format, new StopPresenter(newStop).getLongName()));
						}
						else
						{
							_logger.debugFormat("serverUpdateStop adding new stop");
							// Move the new stop to the last sequence if its sequence is outside the available range
							int actualSequence = newStop.getActualSequence();

							int nextAvailableSequence = stopDataAccess.retrieveNextAvailableSequence(newStop.getServerRouteKey().getValue());
							int lastAvailableSequence = stopDataAccess.retrieveLastAvailableSequence(newStop.getServerRouteKey().getValue());

							// A sequence outside the open range moves the stop to the end. For
							// example, with next 5 and last 9, a stop sent with 3 or 12 gets 9,
							// while 7 is kept.
							if (actualSequence < nextAvailableSequence ||
								actualSequence > lastAvailableSequence)
							{
								newStop.setActualSequence(stopDataAccess.retrieveLastAvailableSequence(newStop.getServerRouteKey().getValue()));
							}

							// dispatcher added stops are always unplanned
							newStop.setUnplanned(true);
							newStop.setSource(QuantityItemSource.DISPATCHER_ADDED);

							newStop = stopDataAccess.addStop(currentRoute, newStop);

							for (OrderWithLineItems orderWithLineItems : stopWithDetails.getOrdersWithLineItems())
							{
								setupInitialQuantity(orderWithLineItems.getOrder().getQuantity(), DetailLevel.Order);
								orderWithLineItems.getOrder().setSource(QuantityItemSource.DISPATCHER_ADDED);
								orderDataAccess.insert(orderWithLineItems.getOrder());

								for (LineItem newLineItem : orderWithLineItems.getLineItems())
								{
									setupInitialQuantity(newLineItem.getQuantity(), DetailLevel.LineItem);
									lineItemDataAccess.insert(newLineItem, QuantityItemSource.DISPATCHER_ADDED);
								}
							}

							alertDataAccess.insertAll(alerts);
							surveyAssignmentWriteDataAccess.insertAll(validSurveyAssignments);

							// add info to message for notifications
							addedStops.add(newStop);
							messages.put(newStop, connection.getContext().getString(R.string.stop_added_format, new StopPresenter(newStop).getLongName()));
						}

						// update stop history
						if (RouteRules.showConsigneeHistory())
						{
							// History for the location is replaced wholesale, not merged.
							consigneeHistoryDataAccess.deleteAllForServiceLocation(newStop.getLocation());
							consigneeHistoryDataAccess.insertAll(newStop.getLocation().getConsigneeHistory());
						}

						if (refreshCurrentStop)
						{
							TaskHelper.recalculateStopTasks(newStop, validSurveyAssignments);
						}
					}

					// fire last stop becomes destination
					if (currentRoute.getLastStopIsDestination())
						updateLastStopAsDestination(connection, currentRoute);

					// update designated route times
					updateRoutePlannedTimesIfSet(connection, currentRoute, newUpdatedPlannedArrivalTime, newUpdatedPlannedDepartureTime, newUpdatedPlannedCompletionTime);

					connection.setTransactionSuccessful();
				}
				else // the route is arrived
				{
					_logger.debugFormat("serverUpdateStop unable to update stops on an arrived route. %s", stopsWithDetails.toString());
				}
			}
			finally
			{
				DatabaseConnectionPool.returnConnection(connection);
			}

			// add notifications
			// Batch messages if setting is enabled
			if ((messages.size() <= 1) ||
					(RouteRules.areVerboseStopUpdatesEnabled()))
			{
				for (Map.Entry<Stop, String> messageEntry: messages.entrySet())
				{
					addNotification(Notification.Type.Update, "SYSTEM", messageEntry.getValue());
				}
			}
			else
			{
				if(addedStops.size() == 1)
				{
					addNotification(Notification.Type.Update, "SYSTEM", messages.get(addedStops.get(0)));
				}
				else
				{
					addNotification(Notification.Type.Update, "SYSTEM",
							connection.getContext().getString(R.string.stops_added_format, addedStops.size()));
				}

				if (modifiedStops.size() > 0)
				{
					addNotification(Notification.Type.Update, "SYSTEM",
							connection.getContext().getString(R.string.stops_modified_format, modifiedStops.size()));
				}
			}

			// fire manifestChanged event
			if(messages.size() > 0) {
				fireManifestChanged(ManifestChangeSource.Server, refreshCurrentStop);
			}
		}
		catch (Throwable thrown)
		{
			throw rethrow$(thrown);
		}
	}
}
