/*
 * Builds the text shown for the app's configuration. It covers a details block of labeled region,
 * client id, build, environment and server entries, a version string with the build date, and a
 * standalone environment line. Each labeled entry goes through formatLabelAndData, and the details
 * are appended into one SpannableStringBuilder in a fixed order.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.SpannableStringBuilder;

import com.zenverix.mobile.amx.businesslogic.ClientIdProvider;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironment;
import com.zenverix.mobile.amx.businesslogic.ProductEnvironmentHelper;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.util.DateUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class ConfigurationPresenter extends Presenter {
   public CharSequence getDetails() {
      SpannableStringBuilder builder = new SpannableStringBuilder();

      builder.append(formatLabelAndData(
         R.string.region_label,
         ConfigurationManager.getInstance().getRegion(),
         true)
      );

      // An empty internal client id falls back to the external id from ClientIdProvider.
      String internalClientId = ConfigurationManager.getInstance().getInternalClientId();
      builder.append(formatLabelAndData(
         R.string.client_id_label,
         internalClientId.isEmpty() ? ClientIdProvider.getExternalClientId() : internalClientId,
         true)
      );

      builder.append(formatLabelAndData(
         R.string.build_label,
         ZenverixApplication.getInstance().getBuildName(),
         true)
      );

      ProductEnvironment environment = ProductEnvironmentHelper.getCurrentEnvironment();

      // Without a current environment, the unknown string resource is passed instead of a name.
      if (environment == null) {
         builder.append(formatLabelAndData(R.string.environment_label, R.string.unknown, true));
      } else {
         builder.append(formatLabelAndData(R.string.environment_label, environment.getName(), true));
      }

      // The repeated %1$s argument makes the server URL both the link target and the link text of
      // an HTML anchor. This is the only entry that passes false as the last argument.
      builder.append(
         formatLabelAndData(
            R.string.server_label,
            String.format(
               "<a href=\"%1$s\">%1$s</a>",
               ConfigurationManager.getInstance().getCustomerServer().toString()
            ),
            false
         )
      );

      return builder;
   }

   public CharSequence getSoftwareVersion() {
      ConfigurationManager configurationManager = ConfigurationManager.getInstance();

      StringBuilder builder = new StringBuilder(configurationManager.getSoftwareVersion());

      final Date buildDate = configurationManager.getBuildDate();
      String buildDateString = DateUtil.formatDateByLocale(buildDate, DateFormat.SHORT, Locale.getDefault());

      // The date is appended only when a build date exists, giving the version followed by a space
      // and the short-format date in parentheses.
      if (buildDate != null) {
         builder.append(String.format(" (%s)", buildDateString));
      }
      return builder;
   }

   public CharSequence getEnvironment() {
      ProductEnvironment environment = ProductEnvironmentHelper.getCurrentEnvironment();

      String environmentName;

      // Uses the same unknown fallback as getDetails, but resolves the string here before
      // formatting.
      if (environment == null) {
         environmentName = getContext().getString(R.string.unknown);
      } else {
         environmentName = environment.getName();
      }

      return formatLabelAndData(R.string.environment_label, environmentName, false);
   }
}
