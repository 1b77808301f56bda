package com.ca.nolio.rdk.dto;

import java.util.List;

/**
 * Stand-in for the automation platform's CliCommand, written from this project's callers:
 * the command line to run, the directory to run it in (empty: the current one), its timeout in seconds
 * and whether the caller waits for it.
 */
public class CliCommand {

	private final List<String> command;
	private final String execDir;
	private final int timeout;
	private final boolean waitForProcessToFinish;

	public CliCommand(List<String> command, String execDir, int timeout, boolean waitForProcessToFinish) {
		this.command = command;
		this.execDir = execDir;
		this.timeout = timeout;
		this.waitForProcessToFinish = waitForProcessToFinish;
	}

	public List<String> getCommand() {
		return command;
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
