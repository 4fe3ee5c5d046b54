package com.altarel.mobile.metaparser;

@SuppressWarnings("serial")
public class InternalException extends RuntimeException
{
	
	public InternalException(final int errorCode) {
		super("InternalException: " + errorCode);
	}

	/**
	 * Given an error code and a detail message, construct the message:  "InternalException:" + errorCode + ", " + detail.
	 * 
	 * @param errorCode
	 * @param detail
	 */
	public InternalException(final int errorCode, final String detail)
	{
		super("InternalException:" + errorCode + ", " + detail);
	}
}
