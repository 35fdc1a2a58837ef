/*
 * Stand-in for the maker's common library, which no registry serves: only the members this module calls.
 */
package com.beldetia.connect.common.util;

/**
 * Converts checked exceptions to unchecked ones.
 */
public final class ExceptionHandler {

	private ExceptionHandler() {
		// no-op
	}

	public static IllegalStateException asIllegalState(Exception e) {
		if (e instanceof IllegalStateException) {
			return (IllegalStateException) e;
		}
		return new IllegalStateException(e);
	}
}
