package com.ca.nolio.rdk.dto;

/**
 * Stand-in for the automation platform's VarType, written from this project's callers.
 */
public enum VarType {
	String
}
