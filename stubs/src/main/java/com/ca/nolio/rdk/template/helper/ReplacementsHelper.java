package com.ca.nolio.rdk.template.helper;

import com.ca.nolio.rdk.dto.InputParam;
import com.ca.nolio.rdk.dto.OutputParam;

import java.util.List;

/**
 * Stand-in for the automation platform's ReplacementsHelper, written from this project's callers:
 * replaces each ${Name} in a text by the value of the parameter of that name, an unset value by nothing.
 */
public class ReplacementsHelper {

	public static String replaceInputParameters(String text, List<InputParam> params) {
		for (InputParam param : params) {
			text = replace(text, param.getName(), param.getValue());
		}
		return text;
	}

	public static String replaceOutputParameters(String text, List<OutputParam> params) {
		for (OutputParam param : params) {
			text = replace(text, param.getName(), param.getFilterValue());
		}
		return text;
	}

	private static String replace(String text, String name, String value) {
		return text.replace("${" + name + "}", value == null ? "" : value);
	}
}
