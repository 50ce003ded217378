/*
 * Turns a list of alerts into display text, either as plain paragraphs or grouped under a header
 * for each stop, and builds notification titles from an alert's proximity trigger. getAlerts uses
 * the plain form when there are no other stops to tell apart. Otherwise it sorts the stops,
 * buckets the alerts by internal stop id, and emits a gray header for each stop that has alerts.
 */
package com.zenverix.mobile.amx.ui.presenters;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.Alert;
import com.zenverix.mobile.base.entities.Stop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts alert data into something suitable for display.
 */
public class AlertPresenter extends Presenter {
   private List<Alert> _alerts;
   private List<Stop> _stops;
   private Stop _currentStop;

   public AlertPresenter(List<Alert> alerts, List<Stop> stops, Stop currentStop) {
      _alerts = alerts;
      _stops = stops;
      _currentStop = currentStop;
   }


   public CharSequence getAlerts() {
      if (_alerts == null) {
         return "";
      }

      // The plain form is used with no stops or when the only stop is the current one; that
      // comparison needs _currentStop to be non-null whenever exactly one stop is given.
      if (_stops == null || _stops.size() == 0 || (_stops.size() == 1 && _stops.get(0).getKey().equals(_currentStop.getKey()))) {
         StringBuilder builder = new StringBuilder();

         for (Alert alert : _alerts) {
            builder.append(alert.getText() + "\n\n");
         }

         if (builder.length() > 0) {
            // Removes the separator after the last alert, so alerts "A" and "B" become "A\n\nB".
            builder.delete(builder.length() -2, builder.length());
         }

         return builder.toString();
      } else {
         SpannableStringBuilder builder = new SpannableStringBuilder();

         // Sorts the caller's list in place by actual sequence, so headers appear in visiting
         // order.
         Collections.sort(_stops, new Comparator<Stop>() {
            @Override
            public int compare(Stop lhs, Stop rhs) {
               return new Integer(lhs.getActualSequence()).compareTo(rhs.getActualSequence());
            }
         });

         // Every stop gets an empty bucket first, so stops without alerts are present and can be
         // skipped below. Each alert's internal stop id must match one of the stops, otherwise get
         // returns null.
         Map<Long, List<Alert>> alertsByStop = new HashMap<Long, List<Alert>>(_stops.size());

         for (Stop stop : _stops) {
            alertsByStop.put(stop.getInternalStopId(), new ArrayList<Alert>());
         }

         for (Alert alert : _alerts) {
            alertsByStop.get(alert.getInternalStopId()).add(alert);
         }

         for (Stop stop : _stops) {
            if (alertsByStop.get(stop.getInternalStopId()).size() == 0) {
               continue;
            }

            String stopHeader = new StopPresenter(stop).getServiceableStopHeader() + "\n";

            SpannableString header = new SpannableString(stopHeader);
            // The span covers the header and its newline only; text appended after the exclusive
            // end, such as the alert lines, stays uncolored.
            header.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.dark_gray)), 0,
               stopHeader.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(header);

            for (Alert alert : alertsByStop.get(stop.getInternalStopId())) {
               builder.append(alert.getText() + "\n");
            }

            builder.append("\n");
         }

         int length = builder.length();

         // Drops the final character of the last group's blank line, so a single stop S with alert
         // A yields "S\nA\n".
         if (length > 0) {
            builder.delete(length - 1, length);
         }

         return builder;
      }
   }


   /**
    * Get the title for an alert suitable for displaying in a notification
    * @param alert the {@link Alert}
    * @return the title
    */
   public static String getNotificationTitle(Stop stop, Alert alert) {
      // Approaching and Arriving put the stop identifier into their format strings; any other
      // proximity returns the identifier alone.
      switch (alert.getTriggerProximity()) {
         case Approaching:
            return String.format(getContext().getString(R.string.stop_approaching_format), stop.getIdentifier());
         case Arriving:
            return String.format(getContext().getString(R.string.stop_arriving_format), stop.getIdentifier());
         default:
            return stop.getIdentifier();
      }
   }
}
