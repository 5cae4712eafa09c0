/*
 * Base dialog for the app's fragments: it applies the theme named by the application theme's
 * dialogTheme attribute, restyles the dialog window, and offers shared helpers for errors, the
 * session, titles and showing with an empty tag.
 */
package com.zendavio.inversbookingapp.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.activities.MainActivity;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.entities.RestResponse;
import com.zendavio.iwla.session.Session;

public class StyledDialogFragment extends DialogFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Assumes the decor view's first child is a ViewGroup whose second child is the title
		// separator, and colors it. A NullPointerException here also skips the background, since
		// that step comes after.
		try {
			((ViewGroup) ((ViewGroup) getDialog().getWindow().getDecorView())
					.getChildAt(0)).getChildAt(1)
					.setBackgroundColor(
							getResources()
									.getColor(R.color.dialog_sep_line));

			getDialog().getWindow().setBackgroundDrawableResource(
					R.drawable.background);
		} catch (NullPointerException e) {
			// separator line not present in this dialog layout
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Resolves dialogTheme against the application's declared theme. If the attribute is
			// absent, getResourceId returns 0, which setStyle treats as the default theme. Any
			// exception only prints the stack trace.
			String packageName = getActivity().getPackageName();
			PackageInfo packageInfo = getActivity().getPackageManager()
					.getPackageInfo(packageName, PackageManager.GET_META_DATA);
			int theme = packageInfo.applicationInfo.theme;
			TypedArray attributes = getActivity()
					.getTheme()
					.obtainStyledAttributes(theme,
							new int[] { R.attr.dialogTheme });
			int dialogTheme = attributes.getResourceId(0, 0);
			attributes.recycle();
			setStyle(DialogFragment.STYLE_NORMAL, dialogTheme);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void onError(RestResponse restResponse) {
		Tools.showError(getActivity(), restResponse, true);
	}

	protected Session getSession() {
		// Requires the host activity to be a MainActivity.
		return ((MainActivity) getActivity()).getSession();
	}

	public void setTitle(CharSequence title) {
		getDialog().setTitle(title);
	}

	public void setTitle(int stringId) {
		getDialog().setTitle(stringId);
	}

	public void show(Fragment parent) {
		show(parent.getFragmentManager(), "");
	}

	public void show(FragmentActivity activity) {
		show(activity.getSupportFragmentManager(), "");
	}
}
