package com.zenverix.mobile.amx.navigation.providers;

import android.content.Context;
import android.net.Uri;

import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;

import java.util.Locale;

public class WazeNavigator extends UriNavigator
{
   private static final String NAME = "com.zenverix.mobile.WazeNavigator";

   @Override
   public String getName()
   {
      return NAME;
   }

   @Override
   public NavigatorRequestCode initializeApp(Context context, NavigationInformation info)
   {
      return NavigatorRequestCode.FailureInvalidConfiguration;
   }

   @Override
   public IUriBuilder getUriBuilder()
   {
      return new WazeUriBuilder();
   }

   class WazeUriBuilder extends UriBuilder
   {
      private static final String SCHEME = "waze";    //Waze scheme used in deeplinks
      /**
       * Appended as is, with its leading ampersand, directly after the ll value.
       */
      private static final String NAVIGATION_COMMAND = "&navigate=yes";
      private static final String LAT_LONG_ACTION = "ll";   //Type of deeplink

      WazeUriBuilder()
      {
      }

      @Override
      public Uri build()
      {
         final String baseUri = String.format(Locale.US,  "%s://?%s=%f,%f", SCHEME, LAT_LONG_ACTION, getLatitudeInDecimalDegrees(),
            getLongitudeInDecimalDegrees());
         
         String uri = baseUri;

         // Any other action, such as View, sends only the ll parameter.
         if (NavigatorAction.Navigate == getNavigationInformation().getAction())
         {
            uri = String.format(Locale.US, "%s%s", baseUri, NAVIGATION_COMMAND);
         }

         return Uri.parse(uri);
      }
   }
}
