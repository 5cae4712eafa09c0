/*
 * Shows the open/close layout and wires up only the image that matches possibleAction. With
 * OnlyOpen it sets the open title and forwards taps on the open image to onOpenClicked; with
 * OnlyClose it does the same for the close image and onCloseClicked. Any other action leaves both
 * images without listeners and sets no title.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.enums.VscAction;

public abstract class VCSDialogFragment extends StyledDialogFragment {

	public abstract void onOpenClicked();

	public abstract void onCloseClicked();

	public abstract VscAction possibleAction();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.vcs, null);
		if (possibleAction() == VscAction.OnlyOpen) {
			setTitle(getString(R.string.open_title));
			view.findViewById(R.id.vcs_imageViewOpen).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onOpenClicked();

						}
					});
		} else if (possibleAction() == VscAction.OnlyClose) {
			setTitle(getString(R.string.close_title));
			view.findViewById(R.id.vcs_imageViewClose).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							onCloseClicked();

						}
					});
		}
		return view;
	}

}
