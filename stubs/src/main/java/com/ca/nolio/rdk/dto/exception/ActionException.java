package com.ca.nolio.rdk.dto.exception;

/**
 * Stand-in for the automation platform's ActionException, written from this project's callers.
 */
public class ActionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActionException(String message, Throwable cause) {
		super(message, cause);
	}
}
