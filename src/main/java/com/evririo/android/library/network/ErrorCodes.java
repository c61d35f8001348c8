/*
 * String error codes held as constants: numeric service result codes, HTTP status codes, and
 * A-prefixed client-side codes that HttpClient raises using the same literal values.
 */
package com.evririo.android.library.network;

public abstract class ErrorCodes {

	public static final String SUCCESS = "0"; 
	
	public static final String GENERIC_ERROR = "1000"; 
	public static final String ACCESS_DENIED_ERROR = "1001";
	public static final String LOGIN_REQUIRED_ERROR = "1002";
	public static final String INVALID_LOGIN_OR_PASSWORD_ERROR = "1003";
	public static final String SESSION_EXPIRED_ERROR = "1004";
	public static final String VALIDATION_ERROR = "1005";
	public static final String INVALID_API_KEY_ERROR = "1006";
	public static final String INVALID_PASSWORD_ERROR = "1007";
	public static final String FACEBOOK_AUTH_ERROR = "1008";
	
	public static final String REGISTRATION_LOGIN_UNIQUE_ERROR = "2003";
	public static final String REGISTRATION_FB_ID_UNIQUE_ERROR = "2004";
	
	/**
	 * HttpClient throws String.valueOf of any non-200 status as the code, so a 404 response yields
	 * "404", which equals HTTP_404.
	 */
	public static final String HTTP_404 = "404";
	public static final String HTTP_403 = "403";
	public static final String HTTP_500 = "500";
	
	/**
	 * HttpClient raises A-0002 for transport, URI and parse failures, A-0003 for connect or read
	 * timeouts, and A-0004 when a 200 response has an empty body.
	 */
	public static final String COMMUNICATION_ERROR = "A-0002";
	public static final String CONNECTION_TIMEOUT_ERROR = "A-0003";
	public static final String INVALID_RESPONSE_FORMAT_ERROR = "A-0004";
}
