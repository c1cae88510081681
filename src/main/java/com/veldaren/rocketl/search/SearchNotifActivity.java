/*
 * Takes the text typed into the search notification's inline reply and opens a web search for it.
 * Both onCreate and onNewIntent pass the intent to processSearchIntent. That method reads the
 * reply, builds the URL through SearchUtils and opens it in a browser. It then collapses the
 * notification shade, posts the search notification again and finishes. An intent without reply
 * text leaves the activity open and does nothing else.
 */
package com.veldaren.rocketl.search;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;
import android.util.Log;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.veldaren.rocketl.browser.BrowserActivity;

import java.util.List;

public class SearchNotifActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The onCreate, onStart and onResume overrides each report their time to Firebase
		// Performance's app-start trace before calling through to the superclass.
		AppStartTrace.setLauncherActivityOnCreateTime("com.veldaren.rocketl.search.SearchNotifActivity");
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			processSearchIntent(intent);
		}
	}

	private void processSearchIntent(Intent intent) {
		String query = getSearchQuery(intent);
		if (query != null) {
			String url = SearchUtils.getSearchUrl(getApplicationContext(), query, "notification_search");
			Uri uri = Uri.parse(url);
			search(uri);
			// The ACTION_CLOSE_SYSTEM_DIALOGS broadcast collapses the notification shade so the
			// opened browser is in view.
			getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			// Posting again under the same id replaces the entry the reply came from, with a new
			// one-shot PendingIntent, so another search can be typed.
			SearchNotification notif = new SearchNotification(this);
			notif.showNotification();
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			processSearchIntent(intent);
		}
	}

	private String getSearchQuery(Intent intent) {
		String query = null;
		// getResultsFromIntent returns null for an intent that carries no reply results, such as a
		// plain launch; the query then stays null.
		Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
		if(remoteInput != null) {
			CharSequence replyText = remoteInput.getCharSequence(SearchNotification.KEY_TEXT_REPLY, null);
			if(replyText != null) {
				query = String.valueOf(replyText);
			}
		}
		return query;
	}

	private void search(Uri uri) {
		Log.d(SearchNotifActivity.class.getSimpleName(), "SEARCH TRIGGERED");
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);

		PackageManager manager = getPackageManager();
		// The first resolver from one of the three listed browser packages is pinned with
		// setPackage; every other handler is skipped.
		List<ResolveInfo> apps = manager.queryIntentActivities(intent, PackageManager.MATCH_ALL);
		for (int i = 0; i < apps.size(); i++) {
			ResolveInfo appInfo = apps.get(i);
			String packageName = appInfo.activityInfo.packageName;
			if (!packageName.equals("com.studiomobi.cometbrowser")
					&& !packageName.equals("com.mobilestudios.cosmobrowser")
					&& !packageName.equals("com.studiomobi.lightningbrowser")) {
				continue;
			}
			intent.setPackage(packageName);
			break;
		}

		// If none of the listed browsers resolved the intent, the app's own BrowserActivity opens
		// the URL, tagged with the same "notification_search" source.
		if(intent.getPackage() == null) {
			intent= new Intent(this, BrowserActivity.class);
			intent.putExtra("source", "notification_search");
			intent.setData(uri);
		}

		startActivity(intent);
	}

	@Override protected void onResume() {
		AppStartTrace.setLauncherActivityOnResumeTime("com.veldaren.rocketl.search.SearchNotifActivity");
		super.onResume();
	}

	@Override protected void onStart() {
		AppStartTrace.setLauncherActivityOnStartTime("com.veldaren.rocketl.search.SearchNotifActivity");
		super.onStart();
	}
}
