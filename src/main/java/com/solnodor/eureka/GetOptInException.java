/*
 * Checked exception that carries only a message, with no other state.
 */
package com.solnodor.eureka;

public class GetOptInException extends Exception {

	private static final long serialVersionUID = 1L;

	public GetOptInException(String message) {
		super(message);
	}
}
