package com.nolio.platform.shared.datamodel;

import com.nolio.platform.shared.api.ActionResult;

import java.io.Serializable;

/**
 * Stand-in for the automation platform's Action base class, written from this project's callers.
 */
public abstract class Action implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract ActionResult execute();
}
