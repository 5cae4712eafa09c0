/*
 * Abstract warning dialog that lists the reservation checks that failed and asks for a call-center
 * comment. The OK button accepts only a non-empty comment. OK and Cancel both close the dialog,
 * then hand control to the subclass through onOkClicked or onCancelClicked. The caller must supply
 * the failed checks in the arguments under NOT_OK_CHECKS.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.inversbookingapp.tools.Tools;
import com.zendavio.iwla.enums.CheckResult;

import java.util.HashSet;

public abstract class CallcenterCommentDialogFragment extends StyledDialogFragment {
	/**
	 * Argument key. Its value must be a HashSet of CheckResult, because onCreateView casts it to
	 * that type.
	 */
	public static final String NOT_OK_CHECKS = "notOkChecks";
	
	private HashSet<CheckResult> notOkChecks;
	private EditText callcenterCommentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.callcenter_comment, null);
		setTitle("Warning");
		
		notOkChecks = (HashSet<CheckResult>) getArguments().get(NOT_OK_CHECKS);

		// summary is removed so it is not listed as one of the error lines.
		notOkChecks.remove(CheckResult.summary);
		String message = getResources().getString(R.string.reservation_callcentercomment_title);
		// Adds one line per remaining check after the title. The lines follow HashSet iteration
		// order, which is unspecified.
		for (CheckResult cr : notOkChecks) {
			message += "\n" + getResources().getString(Tools.getErrorStringRessourceIdForCheckResult(cr));
		}
		TextView textView = (TextView) view.findViewById(R.id.callcenter_comment_textViewMessage);
		textView.setText(message);

		callcenterCommentView = (EditText) view.findViewById(R.id.callcenter_comment_editTextComment);
		Button okButton = (Button) view.findViewById(R.id.callcenter_comment_button_ok);
		Button cancelButton = (Button) view.findViewById(R.id.callcenter_comment_button_cancel);
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel closes the dialog before calling the subclass. OK does the same.
				dismiss();
				onCancelClicked();
				
			}
		});
		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String callcenterComment = callcenterCommentView.getText().toString();
				// With an empty comment the click does nothing and the dialog stays open. A
				// comment of only whitespace still counts as non-empty.
				if (callcenterComment.length() > 0) {
					dismiss();
					onOkClicked(callcenterComment);
				}
			}
		});
		


		return view;
	}
	
	public abstract void onOkClicked(String callcenterComment);
	
	public abstract void onCancelClicked();
}
