/*
 * Checked exception carrying a message and, optionally, the underlying cause.
 */
package com.altarel.IMP;

public class RealPlayerException extends Exception {
	private static final long serialVersionUID = 1L;

	public RealPlayerException(String message) {
		super(message);
	}

	public RealPlayerException(String message, Throwable cause) {
		super(message, cause);
	}
}
