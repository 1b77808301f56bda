package com.ca.nolio.rdk.dto;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the automation platform's CliCommand, written from this project's callers:
 * the command line to run, the environment variables to add to it, the directory to run it in (empty: the
 * current one), its timeout in seconds and whether the caller waits for it.
 */
public class CliCommand {

	private final List<String> command;
	private final Map<String, String> environment;
	private final String execDir;
	private final int timeout;
	private final boolean waitForProcessToFinish;

	public CliCommand(List<String> command, Map<String, String> environment, String execDir, int timeout, boolean waitForProcessToFinish) {
		this.command = command;
		this.environment = environment;
		this.execDir = execDir;
		this.timeout = timeout;
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public List<String> getCommand() {
		return command;
	}

	public Map<String, String> getEnvironment() {
		return environment;
	}

	public String getExecDir() {
		return execDir;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean getWaitForProcessToFinish() {
		return waitForProcessToFinish;
	}
}
