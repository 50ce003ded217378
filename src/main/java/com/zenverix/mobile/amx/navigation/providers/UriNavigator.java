/*
 * Base for navigators that hand a location to another app through an Android view intent. A
 * subclass supplies an IUriBuilder. navigateToLocation first checks, with a sample request, that
 * some activity can handle the subclass's intent; it then builds the real URI, wraps it with
 * getIntent and getComponent, and starts it. UriBuilder keeps the NavigationInformation in a field
 * between build(information) and the subclass's no-argument build, so one instance serves one
 * build at a time. The capability queries return false unless a subclass overrides them.
 */
package com.zenverix.mobile.amx.navigation.providers;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenverix.mobile.amx.navigation.INavigator;
import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;
import com.zenverix.mobile.amx.ui.presenters.ServiceLocationPresenter;
import com.zenverix.mobile.base.entities.Destination;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.spatial.Coordinate;
import com.zenverix.mobile.base.spatial.SpatialConstants;

import java.util.Locale;

/**
 * Displays navigation-related information within a third party navigation application.
 */
abstract class UriNavigator implements INavigator
{
   private static final ILog _logger = LogManager.getLogger("UriNavigator");

   @Override
   public void invalidateNavigator()
   {
   }

   @Override
   public boolean isInstalled(Context context)
   {
      // Try and create an intent and see if anything can handle it
      PackageManager pm = context.getPackageManager();
      // The sample request needs only a coordinate, which setNavigationInformation requires, and
      // the Navigate action. Its URI is used only in the package query and is never started.
      NavigationInformation testInformation = new NavigationInformation();
      testInformation.setCoordinate(new Coordinate(39405610, -76598792));
      testInformation.setAction(NavigatorAction.Navigate);

      // The test intent gets the same flags and component as a real launch, so the query resolves
      // it the way startActivity would.
      Intent testIntent = getIntent(getUriBuilder().build(testInformation)).setComponent(getComponent(context));

      // Installed means at least one activity resolves the test intent.
      return !pm.queryIntentActivities(testIntent, 0).isEmpty();
   }

   @Override
   public NavigatorRequestCode navigateToLocation(Context context, NavigationInformation information)
   {
      NavigatorRequestCode result;
      // isInstalled builds and queries a new test intent on every call.
      if (isInstalled(context))
      {
         // Only ActivityNotFoundException is mapped to FailureNotInstalled. An
         // IllegalArgumentException thrown by build for a missing coordinate reaches the caller.
         try
         {
            IUriBuilder builder = getUriBuilder();
            Uri uri = builder.build(information);
            _logger.debugFormat("navigateToLocation %s URI: %s", builder.getClass().getSimpleName(), uri.toString());
            context.startActivity(getIntent(uri).setComponent(getComponent(context)));
            result = NavigatorRequestCode.Success;
         }
         catch(ActivityNotFoundException ex)
         {
            //not supported
            result = NavigatorRequestCode.FailureNotInstalled;
         }
      }
      else
      {
         result = NavigatorRequestCode.FailureNotInstalled;
      }
      return result;
   }

   /**
    * Null leaves the intent implicit, so Android resolves it by action and URI; subclasses may
    * name a specific component instead.
    */
   protected ComponentName getComponent(Context context)
   {
      return null;
   }
   
   protected Intent getIntent(Uri uri)
   {
      // NEW_TASK lets startActivity work from a context that is not an Activity, such as an
      // application or service context.
      return new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   }

   public abstract IUriBuilder getUriBuilder();

   @Override
   public void stopNavigation(Context context)
   {
      
   }

   @Override
   public boolean supportsDrivingDirections()
   {
      return false;
   }

   @Override
   public boolean supportsHazmat()
   {
      return false;
   }

   @Override
   public boolean supportsRouteInformation()
   {
      return false;
   }

   @Override
   public boolean supportsVehicleInformation()
   {
      return false;
   }

   static interface IUriBuilder
   {
      Uri build(NavigationInformation information);
   }

   abstract class UriBuilder implements IUriBuilder
   {
      /**
       * Set by setNavigationInformation and read by every helper. It is null until then, so
       * calling the no-argument build first makes the helpers fail.
       */
      private NavigationInformation _information;

      public Uri build(NavigationInformation information)
      {
         setNavigationInformation(information);
         return build();
      }

      public void setNavigationInformation(NavigationInformation information)
      {
         // Every builder reads the coordinate, so a request without one is rejected here. A null
         // information throws NullPointerException on this line.
         if (information.getCoordinate() == null)
         {
            throw new IllegalArgumentException("coordinate cannot be null");
         }

         _information = information;
      }

      /**
       * Formats a query string parameter and value for use in a URL.
       *
       * @param param The name of the parameter to format
       * @param value The value of the parameter to format
       */
      protected String formatParam(String param, String value)
      {
         // Only the value is encoded, so Main St becomes Main%20St; the name is inserted as is.
         // Uri.encode returns null for a null value, which %s prints as the text null.
         return String.format(Locale.US, "%s=%s", param, Uri.encode(value));
      }

      protected double getLatitudeInDecimalDegrees()
      {
         // Coordinates are stored as integers in millionths of a degree; dividing by the
         // SpatialConstants factor gives decimal degrees.
         return getNavigationInformation().getCoordinate().getLatitude() / SpatialConstants.MillionthsToDecimalDegreesFactor;
      }

      protected double getLongitudeInDecimalDegrees()
      {
         return getNavigationInformation().getCoordinate().getLongitude() / SpatialConstants.MillionthsToDecimalDegreesFactor;
      }

      protected long getLatitudeInMillionthsOfDegrees()
      {
         return getNavigationInformation().getCoordinate().getLatitude();
      }

      protected long getLongitudeInMillionthsOfDegrees()
      {
         return getNavigationInformation().getCoordinate().getLongitude(); 
      }

      protected boolean hasDestinationAddress()
      {
         // True when there is a destination whose address is not blank.
         return getNavigationInformation().getDestination() != null
               && !getNavigationInformation().getDestination().getLocation().getAddress().isAddressBlank();
      }

      protected String getLabel()
      {
         // Empty string when there is no destination; otherwise the short name that
         // ServiceLocationPresenter gives for the destination's location.
         Destination destination = getNavigationInformation().getDestination();
         String label = "";

         if (destination != null)
         {
            ServiceLocationPresenter presenter = new ServiceLocationPresenter(destination.getLocation());
            label = presenter.getShortName().toString();
         }

         return label;
      }

      protected NavigationInformation getNavigationInformation()
      {
         return _information;
      }

      public abstract Uri build();
   }
}
