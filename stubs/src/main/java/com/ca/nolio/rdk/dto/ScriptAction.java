/*
 * Bundles per-OS scripts with parameter lists and descriptive strings; only scripts and input
 * parameters have getters.
 */
package com.ca.nolio.rdk.dto;

import java.util.List;

/**
 * Stand-in for the automation platform's ScriptAction, written from this project's callers.
 */
public class ScriptAction {

	private Shell shellType;
	private List<Script> scripts;
	private List<InputParam> inputParamList;
	private List<OutputParam> outputParamList;
	private String name;
	private String description;
	private String category;
	private String successMessage;

	public void setShellType(Shell shellType) {
		this.shellType = shellType;
	}

	public List<Script> getScripts() {
		return scripts;
	}

	public void setScripts(List<Script> scripts) {
		this.scripts = scripts;
	}

	public List<InputParam> getInputParamList() {
		return inputParamList;
	}

	public void setInputParamList(List<InputParam> inputParamList) {
		this.inputParamList = inputParamList;
	}

	public void setOutputParamList(List<OutputParam> outputParamList) {
		this.outputParamList = outputParamList;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}
}
