package com.ca.nolio.rdk.dto;

/**
 * Stand-in for the automation platform's ExecutionResult, written from this project's callers.
 */
public class ExecutionResult {

	private final String standardOutput;

	public ExecutionResult(String standardOutput) {
		this.standardOutput = standardOutput;
	}

	public boolean isEmpty() {
		return standardOutput.isEmpty();
	}

	public String getStandardOutput() {
		return standardOutput;
	}
}
