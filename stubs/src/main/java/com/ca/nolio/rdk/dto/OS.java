package com.ca.nolio.rdk.dto;

/**
 * Stand-in for the automation platform's OS, written from this project's callers.
 */
public enum OS {
	WINDOWS, LINUX
}
