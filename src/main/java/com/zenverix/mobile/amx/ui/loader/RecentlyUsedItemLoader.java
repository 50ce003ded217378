/*
 * Loads the recently used items of one type from the client preferences on a background thread, as
 * a map of keys to dates.
 */
package com.zenverix.mobile.amx.ui.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenverix.mobile.amx.businesslogic.ClientPreferencesManager;

import java.util.Date;
import java.util.Map;

public class RecentlyUsedItemLoader extends AsyncTaskLoader<Map<String, Date>> {

   private ClientPreferencesManager.RecentlyUsedItemType _itemType;

   public RecentlyUsedItemLoader(Context context, ClientPreferencesManager.RecentlyUsedItemType itemType) {
      super(context);
      _itemType = itemType;
   }


   @Override
   protected void onStartLoading() {
      super.onStartLoading();
      // Forcing a load on every start rereads the preferences instead of reusing an earlier
      // result.
      forceLoad();
   }


   @Override
   public Map<String, Date> loadInBackground() {
      return ClientPreferencesManager.getInstance().getRecentlyUsedItems(_itemType);
   }


   @Override
   public void deliverResult(Map<String, Date> data) {
      // Results that arrive after the loader was stopped or reset are dropped.
      if(isStarted()) {
         super.deliverResult(data);
      }
   }


}
