/*
 * A support-library loader whose background work creates a fresh ManifestProvider and returns its
 * SKU list. Every start forces a new load, so no result is kept between starts.
 */
package com.zenverix.mobile.amx.ui.loader;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Sku;

import java.util.List;

/**
 * Loads the list of available SKUs from the manifest on a background thread.
 */
public class SkuLoader extends AsyncTaskLoader<List<Sku>> {

   public SkuLoader(Context context) {
      super(context);
   }


   @Override
   protected void onStartLoading() {
      super.onStartLoading();
      forceLoad();
   }


   @Override
   public List<Sku> loadInBackground() {
      return new ManifestProvider().getSkuList();
   }


   @Override
   public void deliverResult(List<Sku> data) {
      // A result that finishes while the loader is stopped is dropped, not held for a later start.
      if(isStarted()) {
         super.deliverResult(data);
      }
   }
}
