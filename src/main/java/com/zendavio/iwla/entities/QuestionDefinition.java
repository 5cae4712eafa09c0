/*
 * Serializable definition of one driver question. It holds the question's number and display
 * order, when it is asked and which answers are allowed. Two condition-and-digit pairs decide when
 * to suggest a hotline call and when to show a confirmation text.
 */
package com.zendavio.iwla.entities;

import com.zendavio.iwla.enums.AllowedAnswerOption;
import com.zendavio.iwla.enums.AnswerCondition;
import com.zendavio.iwla.enums.QuestionAskTime;

import java.io.Serializable;
import java.util.List;

/**
 * A question the driver is asked before the trip or after it.
 */
public class QuestionDefinition implements Serializable {

	private static final long serialVersionUID = 1L;

	private int number;
	/**
	 * Sort key among the questions, kept separate from number.
	 */
	private int order;
	private QuestionAskTime whenToAsk;
	private String questionText;
	private AllowedAnswerOption allowedAnswerOption;
	private List<Integer> allowedAnswerDigits;
	/**
	 * Together with the digit list below, decides when a hotline call is recommended.
	 */
	private AnswerCondition hotlineCallCondition;
	private List<Integer> answerDigitsRecommendingHotlineCall;
	/**
	 * Together with the digit list below, decides when confirmationText is shown.
	 */
	private AnswerCondition showConfirmationTextAnswerCondition;
	private List<Integer> answerDigitsShowingConfirmationText;
	private String confirmationText;

	public int getNumber() {
		return number;
	}

	public int getOrder() {
		return order;
	}

	public QuestionAskTime getWhenToAsk() {
		return whenToAsk;
	}

	public String getQuestionText() {
		return questionText;
	}

	public AllowedAnswerOption getAllowedAnswerOption() {
		return allowedAnswerOption;
	}

	public List<Integer> getAllowedAnswerDigits() {
		return allowedAnswerDigits;
	}

	public AnswerCondition getHotlineCallCondition() {
		return hotlineCallCondition;
	}

	public List<Integer> getAnswerDigitsRecommendingHotlineCall() {
		return answerDigitsRecommendingHotlineCall;
	}

	public AnswerCondition getShowConfirmationTextAnswerCondition() {
		return showConfirmationTextAnswerCondition;
	}

	public List<Integer> getAnswerDigitsShowingConfirmationText() {
		return answerDigitsShowingConfirmationText;
	}

	public String getConfirmationText() {
		return confirmationText;
	}
}
