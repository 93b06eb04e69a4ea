/*
 * Adapts AsyncQueryHandler's token-based callbacks to a three-method listener. Callers start work
 * with the inherited startQuery, startInsert or startDelete; when it finishes, the result arrives
 * on the handler's thread with the token and cookie dropped.
 */
package com.meltelin.fireplayer.remotemedia.videodetail;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Runs provider queries and writes on a worker thread and hands their results to a listener on
 * the thread that made the handler.
 */
public class QueryHandler extends AsyncQueryHandler {

	public interface AsyncQueryCompleteListener {
		void onQueryComplete(Cursor cursor);

		void onInsertComplete(Uri uri);

		void onDeleteComplete(int result);
	}

	/**
	 * Never null-checked, so a listener must be given at construction.
	 */
	private final AsyncQueryCompleteListener mListener;

	public QueryHandler(ContentResolver cr, AsyncQueryCompleteListener listener) {
		super(cr);
		mListener = listener;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// The token is dropped, so a listener cannot tell apart several queries that are in flight
		// on the same handler at once.
		mListener.onQueryComplete(cursor);
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		mListener.onInsertComplete(uri);
	}

	@Override
	protected void onDeleteComplete(int token, Object cookie, int result) {
		mListener.onDeleteComplete(result);
	}
}
