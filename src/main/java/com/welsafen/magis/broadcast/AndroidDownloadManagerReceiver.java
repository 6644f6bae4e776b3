/*
 * Handles system download-complete broadcasts by looking up the finished download's row and
 * rebroadcasting its outcome in-process as a success or error action through the local broadcast
 * manager, which the download status receiver reacts to. On success it also records the downloaded
 * file's local URI on the apps manager's current queue item, but only while a user is logged in.
 */
package com.welsafen.magis.broadcast;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.welsafen.magis.b.LoginSessionManager;
import com.welsafen.magis.data.AppInQueue;
import com.welsafen.magis.utils.AppsManager;

public class AndroidDownloadManagerReceiver extends BroadcastReceiver {
	/**
	 * Actions for the local broadcasts sent after a download succeeds or fails; listeners match on
	 * these exact strings.
	 */
	public static final String ACTION_DOWNLOAD_SUCCESSFULLY = "com.welsafen.magis.mysecretphone.download_successfull";
	public static final String ACTION_DOWNLOAD_ERROR = "com.welsafen.magis.mysecretphone.download_erro";


	@Override
	public void onReceive(Context context, Intent intent) {
		// handle only completed-download broadcasts
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// A missing ID extra yields 0, which is still used as the query filter.
			long downloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, 0);

			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			DownloadManager downloadsManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = downloadsManager.query(query);
			// An empty cursor sends no status broadcast; the cursor is closed below in either
			// case.
			if (c.moveToFirst()) {
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				String title = c.getString(c.getColumnIndexOrThrow("title"));
				Log.d("ADMR", "title = " + title);
				// Only successful and failed statuses produce a broadcast; paused and pending are
				// just logged.
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					sendDownloadStatusBroadcast(new Intent(ACTION_DOWNLOAD_SUCCESSFULLY));

					String fileURL = c.getString(c
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

					// The path is stored only for a logged-in user with a current queue item;
					// otherwise it is only logged.
					if (LoginSessionManager.getmInstance().getMagisUser() != null) {
						AppInQueue currentItem = AppsManager.getInstance().getCurrentItem();
						if (currentItem != null)
							currentItem.setDownloadPath(fileURL);
					}

					Log.d("ADMR", "File Location: " + fileURL);
				} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
					Log.d("ADMR", "Reason: " + c.getInt(c
							.getColumnIndex(DownloadManager.COLUMN_REASON)));
					sendDownloadStatusBroadcast(new Intent(ACTION_DOWNLOAD_ERROR));
					Log.d("ADMR", "File failed ");
				} else if (DownloadManager.STATUS_PAUSED == c.getInt(columnIndex)) {
					Log.d("ADMR", "File paused ");
				} else if (DownloadManager.STATUS_PENDING == c.getInt(columnIndex)) {
					Log.d("ADMR", "File pending ");
				}
			}
			c.close();
		}
	}

	private void sendDownloadStatusBroadcast(Intent intent) {
		// The local broadcast manager is obtained from the application context held by the
		// Facebook SDK, not from the receiver's own context.
		LocalBroadcastManager.getInstance(FacebookSdk.getApplicationContext()).sendBroadcast(intent);
	}
}
