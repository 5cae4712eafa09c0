/*
 * Fetches the question definitions for one reservation with a GET on QuestionDefinition and
 * decodes them as a plain ArrayList rather than a ListResponse.
 */
package com.zendavio.iwla.requests;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.zendavio.iwla.entities.QuestionDefinition;
import com.zendavio.iwla.session.Session;

import java.util.ArrayList;
import java.util.Locale;

public abstract class GetQuestionDefinitions extends GsonRequest<ArrayList<QuestionDefinition>> {

    /**
     * newParam is called unqualified here, not through Tools; locale is sent before reservationId.
     */
    public GetQuestionDefinitions(Session session, int reservationId, Locale locale, Response.ErrorListener listener) {
        super(session, Request.Method.GET, "QuestionDefinition", new TypeToken<ArrayList<QuestionDefinition>>() {
        }.getType(), listener, newParam("locale", locale), newParam("reservationId", reservationId));
    }

}
