package com.nolio.platform.shared.api;

/**
 * Stand-in for the automation platform's ActionResult, written from this project's callers.
 */
public class ActionResult {

	private final boolean succeeded;
	private final String message;

	public ActionResult(boolean succeeded, String message) {
		this.succeeded = succeeded;
		this.message = message;
	}

	public boolean isSucceeded() {
		return succeeded;
	}

	public String getMessage() {
		return message;
	}
}
