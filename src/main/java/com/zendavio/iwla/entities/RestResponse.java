/*
 * Carries a REST error answer's success code and message; the message has a getter only.
 */
package com.zendavio.iwla.entities;

/**
 * Error answer of the REST service.
 */
public class RestResponse {

	private int successCode;
	private String message;

	public int getSuccessCode() {
		return successCode;
	}

	public void setSuccessCode(int successCode) {
		this.successCode = successCode;
	}

	public String getMessage() {
		return message;
	}
}
