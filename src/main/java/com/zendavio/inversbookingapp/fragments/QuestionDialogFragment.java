/*
 * Shows one survey question from the fragment arguments, either as yes/no buttons or as a star
 * rating over the question's allowed digits, and turns the chosen value into a QuestionAnswer for
 * the subclass's onQuestionAnswered. Before reporting, proccessAnswer checks the question's
 * conditions and may first open a call-center prompt or a confirmation text as a child dialog. In
 * that case the answer is reported only when the child dialog calls back. The arguments must hold
 * the question definition and the reservation id, and that id goes into each answer.
 */
package com.zendavio.inversbookingapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zendavio.inversbookingapp.R;
import com.zendavio.iwla.entities.QuestionAnswer;
import com.zendavio.iwla.entities.QuestionDefinition;
import com.zendavio.iwla.enums.AllowedAnswerOption;
import com.zendavio.iwla.enums.AnswerCondition;

import java.util.Collections;
import java.util.Comparator;

public abstract class QuestionDialogFragment extends StyledDialogFragment {

	public static String RESERVATION_ID = "reservationId";
	public static String QUESTION_DEFINITION = "questionDefinition";
	private QuestionDefinition question;

	private Button yesButton;
	private Button noButton;
	private Button okButton;
	private RatingBar ratingBar;
	private int reservationId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		question = (QuestionDefinition) getArguments().getSerializable(
				QUESTION_DEFINITION);

		View view;

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

		reservationId = getArguments().getInt(RESERVATION_ID);

		// Any option other than YesNo gets the digit layout.
		if (question.getAllowedAnswerOption().equals(
				AllowedAnswerOption.YesNo)) {

			view = inflater.inflate(R.layout.question_yes_no, null);

			yesButton = (Button) view.findViewById(R.id.question_button_yes);
			yesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The yes button submits 10 and the no button submits 12, and proccessAnswer
					// compares these same values with the yes and no conditions.
					proccessAnswer(10);
				}
			});

			noButton = (Button) view.findViewById(R.id.question_button_no);
			noButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					proccessAnswer(12);
				}
			});
		} else {
			view = inflater.inflate(R.layout.question_digit, null);

			// Sorts the question's own digit list in place into descending order, so the first
			// star maps to the highest digit. With digits 1 to 5 the list becomes 5,4,3,2,1: one
			// star gives 5 and five stars give 1.
			Collections.sort(question.getAllowedAnswerDigits(),
					new Comparator<Integer>() {

						@Override
						public int compare(Integer lhs, Integer rhs) {
							return rhs - lhs;
						}
					});

			ratingBar = (RatingBar) view
					.findViewById(R.id.question_ratingBar_digit);
			ratingBar
					.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

						@Override
						public void onRatingChanged(RatingBar ratingBar,
								float rating, boolean fromUser) {

							// Zero stars is refused because the OK handler indexes the list with
							// rating minus one.
							if (rating < 1.0f) {
								ratingBar.setRating(1.0f);
							}
						}
					});
			ratingBar.setMax(question.getAllowedAnswerDigits().size());
			ratingBar.setNumStars(question.getAllowedAnswerDigits().size());
			// Integer division starts the bar at half the stars, rounded down: 2 of 5.
			ratingBar.setRating(question.getAllowedAnswerDigits().size() / 2);

			okButton = (Button) view.findViewById(R.id.question_button_ok);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The rating is truncated to an int before it is used as a list position.
					proccessAnswer(question.getAllowedAnswerDigits().get(
							(int) ratingBar.getRating() - 1));
				}
			});
		}

		setTitle(R.string.questions_title);
		TextView tv_title = (TextView) view
				.findViewById(R.id.question_textView_title);
		tv_title.setText(question.getQuestionText());

		return view;
	}

	private void proccessAnswer(int answer) {

		// Checks run in a fixed order and only the first match applies. Hotline conditions win
		// over the confirmation text, and with no match the answer is reported at once. The
		// digit-list branches also require their list to be non-null.
		if ((answer == 10 && question.getHotlineCallCondition().equals(
				AnswerCondition.WhenAnswerIsYes))
				|| (answer == 12 && question.getHotlineCallCondition().equals(
						AnswerCondition.WhenAnswerIsNo))) {
			openCallcenterQuestionFragment(answer);
		} else if (question.getAnswerDigitsRecommendingHotlineCall() != null
				&& question.getAnswerDigitsRecommendingHotlineCall().contains(
						new Integer(answer))
				&& question
						.getHotlineCallCondition()
						.equals(AnswerCondition.WhenAnswerIsDigitInAssociatedDigitList)) {
			openCallcenterQuestionFragment(answer);
		} else if ((answer == 10 && question
				.getShowConfirmationTextAnswerCondition().equals(
						AnswerCondition.WhenAnswerIsYes))
				|| (answer == 12 && question
						.getShowConfirmationTextAnswerCondition().equals(
								AnswerCondition.WhenAnswerIsNo))) {
			openConfirmationTextFragment(question.getConfirmationText(), answer);
		} else if (question.getAnswerDigitsShowingConfirmationText() != null
				&& question.getAnswerDigitsShowingConfirmationText().contains(
						new Integer(answer))
				&& question
						.getShowConfirmationTextAnswerCondition()
						.equals(AnswerCondition.WhenAnswerIsDigitInAssociatedDigitList)) {
			openConfirmationTextFragment(question.getConfirmationText(), answer);
		} else {
			onQuestionAnswered(generateQuestionAnswer(answer));
		}
	}

	private void openConfirmationTextFragment(String text, final int answer) {
		ConfirmationTextDialogFragment confirmationTextDialogFragment = new ConfirmationTextDialogFragment() {

			@Override
			public void onReady() {
				onQuestionAnswered(generateQuestionAnswer(answer));
			}
		};
		Bundle bundle = new Bundle();
		bundle.putString(ConfirmationTextDialogFragment.CONFIRMATION_TEXT, text);
		confirmationTextDialogFragment.setArguments(bundle);
		confirmationTextDialogFragment.show(getChildFragmentManager(), "");

	}

	private void openCallcenterQuestionFragment(final int answer) {

		QuestionCallcenterDialogFragment questionCallcenterDialogFragment = new QuestionCallcenterDialogFragment() {

			@Override
			public void onReady() {
				// This dismiss closes the call-center dialog itself, because the anonymous
				// subclass inherits the method, before the answer is reported.
				dismiss();
				onQuestionAnswered(generateQuestionAnswer(answer));
			}
		};

		questionCallcenterDialogFragment.show(getChildFragmentManager(), "");
	}

	public abstract void onQuestionAnswered(QuestionAnswer qa);

	private QuestionAnswer generateQuestionAnswer(int answer) {
		// Combines the question number, the raw answer value and the reservation id read from the
		// arguments.
		return new QuestionAnswer(question.getNumber(), answer,
				reservationId);
	}

}
