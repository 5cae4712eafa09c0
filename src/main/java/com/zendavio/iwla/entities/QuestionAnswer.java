/*
 * Immutable answer record whose equal values also hash alike.
 */
package com.zendavio.iwla.entities;

/**
 * Body of POST QuestionAnswer. answer is 10 for yes, 12 for no, otherwise the chosen digit.
 */
public class QuestionAnswer {

	private int questionNumber;
	private int answer;
	private int reservationId;

	public QuestionAnswer(int questionNumber, int answer, int reservationId) {
		this.questionNumber = questionNumber;
		this.answer = answer;
		this.reservationId = reservationId;
	}

	/**
	 * Combines the three ints with the factor 31. For example, question 2, answer 10 and
	 * reservation 5 give (2*31+10)*31+5 = 2237. It matches equals, which compares the same three
	 * fields.
	 */
	@Override
	public int hashCode() {
		return (questionNumber * 31 + answer) * 31 + reservationId;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QuestionAnswer)) {
			return false;
		}
		QuestionAnswer other = (QuestionAnswer) obj;
		return questionNumber == other.questionNumber && answer == other.answer && reservationId == other.reservationId;
	}
}
