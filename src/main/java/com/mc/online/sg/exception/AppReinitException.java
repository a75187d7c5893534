package com.mc.online.sg.exception;

/**
 * Signals that the app needs to be re-initialized.
 */
public class AppReinitException extends Exception
{
	public AppReinitException()
	{
		super("App reinitialization is required.");
	}
}
