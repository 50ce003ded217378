/*
 * Lets a caller run background loading through a LoaderManager by subclassing one class. The
 * subclass supplies retrieveData, which runs on the loader's worker thread, and onLoadFinished,
 * which receives the result. onCreateLoader builds a nested loader that holds this callback and
 * calls back into retrieveData.
 */
package com.zenverix.mobile.amx.ui.loader;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.zenverix.mobile.base.ZenverixApplication;

public abstract class SimpleLoaderCallback<T> implements LoaderManager.LoaderCallbacks<T> {
   @Override
   public Loader<T> onCreateLoader(int id, Bundle args) {
      // The loader id is ignored, so every id gets the same kind of loader backed by retrieveData.
      return new SimpleLoader<>(this, args);
   }


   @Override
   public void onLoadFinished(Loader<T> loader, T data) {
      onLoadFinished(data);
   }


   public abstract void onLoadFinished(T data);


   @Override
   public void onLoaderReset(Loader<T> loader) {
   }


   public abstract T retrieveData(Bundle args);


   public static class SimpleLoader<T> extends AsyncTaskLoader<T> {

      private SimpleLoaderCallback<T> _loaderCallback;
      private Bundle _args;


      SimpleLoader(SimpleLoaderCallback<T> loaderCallback, Bundle args) {
         // Built on the application context, so the loader holds no activity context.
         super(ZenverixApplication.getInstance().getApplicationContext());

         _loaderCallback = loaderCallback;
         // Null arguments become an empty Bundle, so retrieveData never receives null.
         _args = args == null ? new Bundle() : args;
      }


      @Override
      protected void onStartLoading() {
         super.onStartLoading();
         // Every start triggers a fresh retrieveData call; no earlier result is reused.
         forceLoad();
      }


      @Override
      public T loadInBackground() {
         return _loaderCallback.retrieveData(_args);
      }


      @Override
      public void deliverResult(T data) {
         // Drops results delivered while the loader is not started.
         if (isStarted()) {
            super.deliverResult(data);
         }
      }
   }
}
