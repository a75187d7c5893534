/*
 * Checked exception that always carries the message "Login is required."
 */
package com.mc.online.sg.exception;

public class LoginRequiredException extends Exception
{
	public LoginRequiredException()
	{
		super("Login is required.");
	}
}
