/*
 * Stand-in for the maker's common library, which no registry serves: only the members this module calls.
 */
package com.beldetia.connect.common.dto;

/**
 * What a client is told of a failure: the exception's class and message.
 */
public class ErrorInfo {

	private final String type;
	private final String message;

	public ErrorInfo(String type, String message) {
		this.type = type;
		this.message = message;
	}

	public String getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}
}
