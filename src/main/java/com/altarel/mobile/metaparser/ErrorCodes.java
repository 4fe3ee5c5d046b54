package com.altarel.mobile.metaparser;

public interface ErrorCodes
{
	/* metaparser error code passed to InternalException */
	public static final int RN1_METAPARSER_ERROR = -1;
}
