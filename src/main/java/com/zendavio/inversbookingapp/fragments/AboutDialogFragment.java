package com.zendavio.inversbookingapp.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.PrivateCache;

import java.text.MessageFormat;
import java.util.Locale;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AboutDialogFragment extends StyledDialogFragment {
	private String newVersionName;
	private String currentVersionName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about, null);

		setTitle(R.string.about_title);
		PackageInfo pInfo;
		try {
			// Flag 0 requests only the basic package info, which includes the version name.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);

			TextView titleView = (TextView) view.findViewById(R.id.about_textViewTitle);
			// Kept for later: onVersionLoaded compares against it, and loadVersion returns it as
			// the fallback. onCreateView runs before onViewCreated, so it is set before the first
			// background task starts.
			currentVersionName = pInfo.versionName;
			titleView.setText(getString(R.string.app_name) + " V" + currentVersionName);

			TextView copyrightView = (TextView) view.findViewById(R.id.about_textViewCopyright);
			copyrightView.setText(Html.fromHtml(PrivateCache.getInstance().getRuntimeConfiguration(this).getNavigationMenuConfiguration().getCopyright()));

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The network fetch runs in doInBackground, off the UI thread. onPostExecute runs back on
		// the UI thread, where views may be changed.
		AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return loadVersion();
			}

			protected void onPostExecute(String result) {
				onVersionLoaded(result);
			};
		};
		asyncTask.execute();

		super.onViewCreated(view, savedInstanceState);
	}

	protected void onVersionLoaded(String version) {
		// Stored so onUpdateNotesLoaded can put the version into its message. For example,
		// installed "1.2" and fetched "1.3" start the notes fetch, while a fetched "1.2" shows the
		// up-to-date label.
		this.newVersionName = version;
		if (isUpdateAvailable(currentVersionName, version)) {

			AsyncTask<Void, Void, String> asyncTask = new AsyncTask<Void, Void, String>() {

				@Override
				protected String doInBackground(Void... params) {
					return loadUpdateNotes();
				}

				protected void onPostExecute(String result) {
					onUpdateNotesLoaded(result);
				};
			};
			asyncTask.execute();

		} else {
			// getView returns null once the dialog's view is gone, for example when the dialog
			// closed before the fetch finished. In that case the result is dropped.
			View v = getView();
			if (v != null) {
				View progressIndicator = v.findViewById(R.id.about_progressBarLoad);
				progressIndicator.setVisibility(View.GONE);
				TextView tv = (TextView) getView().findViewById(R.id.about_textViewAppUpToDate);
				tv.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void onUpdateNotesLoaded(String updateNotes) {
		View v = getView();
		if (v != null) {
			View progressIndicator = v.findViewById(R.id.about_progressBarLoad);
			progressIndicator.setVisibility(View.GONE);
			TextView tv = (TextView) getView().findViewById(R.id.about_textViewNewVersion);
			// MessageFormat puts newVersionName into the localized new_version pattern, and the
			// result is rendered as HTML.
			tv.setText(Html.fromHtml(MessageFormat.format(getString(R.string.new_version), newVersionName)));

			TextView tvChanges = (TextView) getView().findViewById(R.id.about_textViewChanges);
			tvChanges.setText(Html.fromHtml(updateNotes));

			Button updateButton = (Button) getView().findViewById(R.id.about_buttonUpdate);
			updateButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
					startActivity(intent);
				}
			});
			
			View updateContainer = v.findViewById(R.id.about_update_layout);
			updateContainer.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Decides at the first shared component that differs: true where the old version ranks lower
	 * there, e.g. "1.2" vs "1.3" is true and "1.10" vs "1.9.5" false. Components past the shorter
	 * version are never compared, so "1.2" vs "1.2.1" is false.
	 */
	protected boolean isUpdateAvailable(String oldVersionName, String newVersionName) {
		// String.split takes a regex, so the dot is escaped. Otherwise "." would match every
		// character.
		String[] oldArray = oldVersionName.split("\\.");
		String[] newArray = newVersionName.split("\\.");
		for (int i = 0; i < oldArray.length && i < newArray.length; i++) {
			int result = compareVersionString(oldArray[i], newArray[i]);
			if (result < 0)
				return true;
			if (result > 0)
				return false;
		}
		return false;
	}

	// Compares one version component; parts with a "-" suffix are compared piecewise and rank above plain numbers
	private int compareVersionString(String s1, String s2) {
		int result;
		// Only the parts before and after the first "-" are compared. For example, "3-2" vs "3-10"
		// ties on 3, then 2 < 10 gives a negative result.
		if (s1.contains("-") && s2.contains("-")) {
			String[] s1Array = s1.split("-");
			String[] s2Array = s2.split("-");
			result = compareVersionString(s1Array[0], s2Array[0]);
			if (result == 0)
				result = compareVersionString(s1Array[1], s2Array[1]);

		} else if (s1.contains("-") && !(s2.contains("-"))) {
			result = 1;
		} else if (!(s1.contains("-")) && s2.contains("-")) {
			result = -1;
		} else {

			try {
				// A numeric compare makes "10" rank above "9". Parts that are not integers fall
				// back to a lexicographic compare, for example "b" vs "a" is positive.
				result = Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
			} catch (Exception e) {
				result = s1.compareTo(s2);
			}
		}
		return result;
	}

	private String loadVersion() {
		// Any failure, or a dialog already closed, returns the current version, so the comparison
		// finds no update and "up to date" is shown.
		String version = currentVersionName;
		try {
			String packageName = getActivity().getPackageName();
			// hl carries the device language, so the page, and with it the change notes, come in
			// that language when the store offers them.
			String url = "https://play.google.com/store/apps/details?id=" + packageName + "&hl=" + Locale.getDefault().getLanguage();
			// The request times out after 10 seconds. A timeout lands in the generic catch and
			// leaves the fallback version.
			Document doc = Jsoup.connect(url).timeout(10000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();

			// When no element matches, first() returns null. ownText then throws, and the catch
			// keeps the fallback version.
			Element newVersionElement = doc.select("div[itemprop=softwareVersion]").first();
			version = newVersionElement.ownText();
		} catch (HttpStatusException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		return version;
	}

	private String loadUpdateNotes() {
		// On failure, or with the dialog already closed, the notes stay empty, but the update
		// section is still shown.
		String changes = "";
		try {
			String packageName = getActivity().getPackageName();
			String url = "https://play.google.com/store/apps/details?id=" + packageName + "&hl=" + Locale.getDefault().getLanguage();
			Document doc = Jsoup.connect(url).timeout(10000).userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6").referrer("http://www.google.com").get();

			// The notes come from a separate request to the same URL. ownText takes only the
			// element's direct text, not text inside its child elements.
			Element changesElement = doc.select("div[class=recent-change]").first();
			changes = changesElement.ownText();

		} catch (HttpStatusException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}

		return changes;
	}

}
