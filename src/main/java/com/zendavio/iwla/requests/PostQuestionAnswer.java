/*
 * POSTs a QuestionAnswer as JSON to the QuestionAnswer path; subclasses still implement
 * deliverResponse for the String result.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.zendavio.iwla.entities.QuestionAnswer;
import com.zendavio.iwla.session.Session;

public abstract class PostQuestionAnswer extends GsonRequest<String> {
	
	public PostQuestionAnswer(Session session, QuestionAnswer questionAnswer, Response.ErrorListener errorListener) {
		super(session, Request.Method.POST, "QuestionAnswer", String.class, errorListener);
		// getBody later serializes this object with the request's configured Gson.
		setBodyObject(questionAnswer);
	}
}
