package com.mc.online.sg.exception;

/**
 * Signals that user data is invalid.
 */
public class UserDataInvalidException extends Exception
{
	public UserDataInvalidException()
	{
		super("User data is invalid.");
	}
}
