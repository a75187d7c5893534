package com.mc.online.sg.exception;

/**
 * Network problem. May carry an error code.
 */
public class NetworkException extends Exception
{
	public int errorCode;
	
	public NetworkException()
	{
		super("Network exception.");
	}
	
	public NetworkException(int errCode)
	{
		errorCode = errCode;
	}

	public NetworkException(String errorMessage) 
	{
		super(errorMessage);
	}
}
