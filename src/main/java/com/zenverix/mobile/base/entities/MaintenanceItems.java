/*
 * Groups fifteen separate lists of reference data in one holder, among them surveys, canned
 * messages, several kinds of reason and cancel codes, print templates, equipment types, SKUs,
 * screen components and text aliases. Each list starts empty. Each getter returns the held list
 * object itself, and each setter replaces that object as a whole.
 */
package com.zenverix.mobile.base.entities;

/**
 * This class contains all the maintenance items.
 */
public class MaintenanceItems
{
   /**
    * Every field is initialized here with its own new list, so a holder whose setters were never
    * called returns empty lists instead of null.
    */
   private SurveyList _surveys = new SurveyList();
   private CannedTextMessageList _cannedTextMessages = new CannedTextMessageList();
   private QuantityReasonCodeList _quantityReasonCodes = new QuantityReasonCodeList();
   private StopCancelCodeList _stopCancelCodes = new StopCancelCodeList();
   private UndeliverableStopCodeList _undeliverableStopCodes = new UndeliverableStopCodeList();
   /**
    * The delay and break reason code lists are separate objects from the stop cancel and
    * undeliverable stop code lists; no two fields share a list.
    */
   private DelayReasonCodeList _delayReasonCodes = new DelayReasonCodeList();
   private BreakReasonCodeList _breakReasonCodes = new BreakReasonCodeList();
   private RouteTenderReasonCodeList _routeTenderReasonCodes = new RouteTenderReasonCodeList();
   private RouteOptimizationRejectionReasonCodeList _routeOptimizationRejectionReasonCodes = new RouteOptimizationRejectionReasonCodeList();
   private OrderCancelReasonCodeList _orderCancelReasonCodes = new OrderCancelReasonCodeList();
   private PrintTemplateList _printTemplates = new PrintTemplateList();
   private EquipmentTypeList _equipmentTypes = new EquipmentTypeList();
   private SkuList _skuList = new SkuList();
   private ScreenComponentList _screenComponents = new ScreenComponentList();
   private TextAliasList _textAliases = new TextAliasList();

   /**
    * Returns the stored list itself, so changes the caller makes to it show up in this holder.
    */
   public SurveyList getSurveys()
   {
      return _surveys;
   }

   public void setSurveys(final SurveyList surveys)
   {
      // Has no null check, so passing null makes later getSurveys calls return null; every other
      // setter behaves the same way.
      _surveys = surveys;
   }

   public CannedTextMessageList getCannedTextMessages()
   {
      return _cannedTextMessages;
   }

   public void setCannedTextMessages(final CannedTextMessageList cannedTextMessages)
   {
      _cannedTextMessages = cannedTextMessages;
   }

   public QuantityReasonCodeList getQuantityReasonCodes()
   {
      return _quantityReasonCodes;
   }

   public void setQuantityReasonCodes(final QuantityReasonCodeList quantityReasonCodes)
   {
      _quantityReasonCodes = quantityReasonCodes;
   }

   public StopCancelCodeList getStopCancelCodes()
   {
      return _stopCancelCodes;
   }

   public void setStopCancelCodes(final StopCancelCodeList stopCancelCodes)
   {
      _stopCancelCodes = stopCancelCodes;
   }

   public UndeliverableStopCodeList getUndeliverableStopCodes()
   {
      return _undeliverableStopCodes;
   }

   public void setUndeliverableStopCodes(final UndeliverableStopCodeList undeliverableStopCodes)
   {
      _undeliverableStopCodes = undeliverableStopCodes;
   }

   /**
    * Returns the field holding the print templates, like the other getters.
    */
   public PrintTemplateList getPrintTemplateList()
   {
      return _printTemplates;
   }

   public void setPrintTemplateList(final PrintTemplateList printTemplates)
   {
      _printTemplates = printTemplates;
   }

   public EquipmentTypeList getEquipmentTypeList()
   {
      return _equipmentTypes;
   }

   public void setEquipmentTypeList(final EquipmentTypeList equipmentTypes)
   {
      _equipmentTypes = equipmentTypes;
   }

   public DelayReasonCodeList getDelayReasonCodes()
   {
      return _delayReasonCodes;
   }

   public void setDelayReasonCodes(final DelayReasonCodeList delayReasonCodes)
   {
      _delayReasonCodes = delayReasonCodes;
   }

   public BreakReasonCodeList getBreakReasonCodes()
   {
      return _breakReasonCodes;
   }

   public void setBreakReasonCodes(final BreakReasonCodeList breakReasonCodes)
   {
      _breakReasonCodes = breakReasonCodes;
   }

   public RouteTenderReasonCodeList getRouteTenderReasonCodes() {
      return _routeTenderReasonCodes;
   }

   public void setRouteTenderReasonCodes(final RouteTenderReasonCodeList codes) {
      _routeTenderReasonCodes = codes;
   }

   public RouteOptimizationRejectionReasonCodeList getRouteOptimizationRejectionReasonCodes() {
      return _routeOptimizationRejectionReasonCodes;
   }

   public void setRouteOptimizationRejectionReasonCodes(RouteOptimizationRejectionReasonCodeList routeOptimizationRejectionReasonCodes) {
      _routeOptimizationRejectionReasonCodes = routeOptimizationRejectionReasonCodes;
   }

   public OrderCancelReasonCodeList getOrderCancelReasonCodes()
   {
      return _orderCancelReasonCodes;
   }

   public void setOrderCancelReasonCodes(OrderCancelReasonCodeList orderCancelReasonCodeList)
   {
      _orderCancelReasonCodes = orderCancelReasonCodeList;
   }

   public SkuList getSkuList()
   {
      return _skuList;
   }

   /**
    * Stores the given reference without copying it, so a caller holding the old list keeps its
    * contents, which no longer reflect this holder.
    */
   public void setSkuList(SkuList skuList)
   {
      _skuList = skuList;
   }

   public ScreenComponentList getScreenComponentList()
   {
      return _screenComponents;
   }

   public void setScreenComponentList(ScreenComponentList screenComponents)
   {
      _screenComponents = screenComponents;
   }

   public TextAliasList getTextAliasList()
   {
      return _textAliases;
   }

   public void setTextAliasList(TextAliasList textAliases)
   {
      _textAliases = textAliases;
   }
}
