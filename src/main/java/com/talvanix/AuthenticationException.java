/*
 * Holds the raw response text and response code of a failed authentication, and prints both after
 * the message in toString.
 */
package com.talvanix;

public class AuthenticationException extends Exception
{
	// View of raw response
	private String response = "None";
	private int responseCode;

	public AuthenticationException(String s, String response, int responseCode) {
		super(s);
		this.response = response;
		this.responseCode = responseCode;
	}

	/**
	 * Leaves response at "None" and responseCode at 0, which toString then prints.
	 */
	public AuthenticationException(String string, Throwable t) {
		super(string, t);
	}

	public String toString() {
		return super.toString() + "\n\n" + "Response Code: "
				+ Integer.toString(this.responseCode) + "\n" + "Response:\n"
				+ this.response;
	}
}
