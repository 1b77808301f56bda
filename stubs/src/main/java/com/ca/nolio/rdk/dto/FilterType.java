package com.ca.nolio.rdk.dto;

/**
 * Stand-in for the automation platform's FilterType, written from this project's callers.
 */
public enum FilterType {
	REGEX
}
