/*
 * Launches an external navigation app with a pipe-separated path URI instead of a query string.
 * The builder writes a fixed coordinate token, then longitude, then latitude in decimal degrees,
 * and finally a verb chosen from the requested action.
 */
package com.zenverix.mobile.amx.navigation.providers;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.zenverix.mobile.amx.navigation.NavigationInformation;
import com.zenverix.mobile.amx.navigation.NavigatorAction;
import com.zenverix.mobile.amx.navigation.NavigatorRequestCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SygicNavigator extends UriNavigator
{
   private static final String NAME = "com.zenverix.mobile.SygicNavigator";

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
      return new SygicUriBuilder();
   }

   class SygicUriBuilder extends UriBuilder
   {
      private static final String SCHEME = "com.sygic.aura";

      SygicUriBuilder()
      {
      }

      @Override
      public Uri build()
      {
         final String baseUri = String.format(Locale.US, "%s://", SCHEME);
         List<String> parts = new ArrayList<String>();

         parts.add("coordinate");
         parts.add(String.format(Locale.US, "%f", getLongitudeInDecimalDegrees()));
         parts.add(String.format(Locale.US, "%f", getLatitudeInDecimalDegrees()));

         // View maps to show and Navigate to drive; any other action leaves the verb off, so the
         // URI ends after the latitude.
         if (NavigatorAction.View == getNavigationInformation().getAction())
         {
            parts.add("show");
         }
         else if (NavigatorAction.Navigate == getNavigationInformation().getAction())
         {
            parts.add("drive");
         }

         return Uri.parse(parts.size() > 0 ? baseUri + TextUtils.join("|", parts) : baseUri);
      }
   }
}
