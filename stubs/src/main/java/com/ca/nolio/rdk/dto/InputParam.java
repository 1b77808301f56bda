/*
 * Holds a parameter's name and value, plus write-only fields.
 */
package com.ca.nolio.rdk.dto;

/**
 * Stand-in for the automation platform's InputParam, written from this project's callers.
 */
public class InputParam {

	private String name;
	private String variableName;
	private VarType type;
	private String value;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setType(VarType type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
