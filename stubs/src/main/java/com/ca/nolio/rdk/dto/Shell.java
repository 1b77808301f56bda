package com.ca.nolio.rdk.dto;

/**
 * Stand-in for the automation platform's Shell, written from this project's callers.
 */
public enum Shell {
	DEFAULT_OS
}
