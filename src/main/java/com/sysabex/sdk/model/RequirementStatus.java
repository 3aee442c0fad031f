package com.sysabex.sdk.model;

/**
 * The status of the requirements asked for in a requirements request.
 */
public enum RequirementStatus {
	InProgress
}
