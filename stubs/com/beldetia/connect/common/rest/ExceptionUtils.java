/*
 * Stand-in for the maker's common library, which no registry serves: only the members this module calls.
 */
package com.beldetia.connect.common.rest;

import com.beldetia.connect.common.dto.ErrorInfo;

/**
 * Turns exceptions into what a REST client is sent.
 */
public final class ExceptionUtils {

	private ExceptionUtils() {
		// no-op
	}

	public static ErrorResponse generateErrorInfo(Throwable error) {
		return new ErrorResponse(new ErrorInfo(error.getClass().getName(), error.getMessage()));
	}

	/**
	 * Carries the ErrorInfo built from an exception.
	 */
	public static final class ErrorResponse {

		private final ErrorInfo errorInfo;

		private ErrorResponse(ErrorInfo errorInfo) {
			this.errorInfo = errorInfo;
		}

		public ErrorInfo getErrorInfo() {
			return errorInfo;
		}
	}
}
