/*
 * deliverResult, onStartLoading and onReset share the one cached cursor. A start redelivers that
 * cursor at once and loads again only when there is none or the content changed. A stop cancels
 * the running load, and a reset closes the cursor and drops it. Cursors from cancelled or late
 * loads are closed rather than kept.
 */
package com.zenverix.mobile.amx.util;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loads a cursor on a background thread without a content provider. Subclasses run the query in
 * loadInBackground. The loader keeps the last cursor and closes each cursor it replaces.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor>
{
	private Cursor _cursor;

	public SimpleCursorLoader(Context context)
	{
		super(context);
	}

	@Override
	public abstract Cursor loadInBackground();

	@Override
	public void deliverResult(Cursor cursor)
	{
		// A result that arrives after reset is not wanted any more.
		if (isReset())
		{
			if (cursor != null)
			{
				cursor.close();
			}
			return;
		}

		Cursor oldCursor = _cursor;
		_cursor = cursor;

		if (isStarted())
		{
			super.deliverResult(cursor);
		}

		// The replaced cursor is closed only after the new one has been delivered, so the receiver
		// can switch first. The identity check keeps a redelivered cursor open.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed())
		{
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading()
	{
		if (_cursor != null)
		{
			deliverResult(_cursor);
		}

		if (takeContentChanged() || _cursor == null)
		{
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading()
	{
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor)
	{
		if (cursor != null && !cursor.isClosed())
		{
			cursor.close();
		}
	}

	@Override
	protected void onReset()
	{
		super.onReset();

		onStopLoading();

		if (_cursor != null && !_cursor.isClosed())
		{
			_cursor.close();
		}
		_cursor = null;
	}
}
