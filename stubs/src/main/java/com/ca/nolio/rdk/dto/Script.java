/*
 * Holds one OS's script text, working directory, timeout, wait flag and environment variables,
 * which CommandLineExecutorHelper reads as name-value arrays.
 */
package com.ca.nolio.rdk.dto;

import java.util.List;

/**
 * Stand-in for the automation platform's Script, written from this project's callers.
 */
public class Script {

	private OS osType;
	private String content;
	private String execDir;
	private int timeout;
	private boolean overwriteOutput;
	private boolean waitForProcess;
	private List<?> envVariables;

	public OS getOsType() {
		return osType;
	}

	public void setOsType(OS osType) {
		this.osType = osType;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExecDir() {
		return execDir;
	}

	public void setExecDir(String execDir) {
		this.execDir = execDir;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setOverwriteOutput(boolean overwriteOutput) {
		this.overwriteOutput = overwriteOutput;
	}

	public boolean isWaitForProcess() {
		return waitForProcess;
	}

	public void setWaitForProcess(boolean waitForProcess) {
		this.waitForProcess = waitForProcess;
	}

	public List<?> getEnvVariables() {
		return envVariables;
	}

	public void setEnvVariables(List<?> envVariables) {
		this.envVariables = envVariables;
	}
}
