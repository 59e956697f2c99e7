/*
 * Holds the fixed values shared by the web server calls and client logic: the authorization header
 * name, sponsorship result and type codes, request keys, the HTTP verbs, standard HTTP status
 * codes, and client-side limits.
 */
package fr.quabelia.goldenbarre.Utils;

public class Constants {
	/////////////////////////////
	/////	Web server 		/////
	/////////////////////////////
	// Header constants
	public static final String HEADER_AUTHORIZATION = "Authorization";
	
	// Webservice response constants
	public static final int WS_CONST_SPONSORSHIP_RESULT_OK = 0;
	public static final int WS_CONST_SPONSORSHIP_RESULT_ALREADY_SPONSORED = 1;
	public static final int WS_CONST_SPONSORSHIP_RESULT_ALREADY_USER = 2;
	
	/**
	 * Type codes for how a sponsorship was sent; FollowAnalyticsUtils.userSponsored treats any
	 * value other than 1 as email.
	 */
	public static final int WS_CONST_SPONSORSHIP_TYPE_VALUE_EMAIL = 0;
	public static final int WS_CONST_SPONSORSHIP_TYPE_VALUE_FACEBOOK = 1;
	
	public enum HTTP_VERB {
		GET,
		POST,
		PATCH
	}
	
	public static final String WS_KEY_USER = "user";
	public static final String WS_KEY_EMAIL = "email";
	public static final String WS_KEY_NICKNAME = "nickname";
	public static final String WS_KEY_PASSWORD = "password";
	
	
	public static final String WS_KEY_JOKERS = "jokers";
	public static final String WS_KEY_PERIOD = "period";
	
	// Error object	
	public static final String WS_REGISTER_USER_ERROR = "error";
	/**
	 * Holds the same "error" string as WS_REGISTER_USER_ERROR, so code comparing either constant
	 * matches the same key.
	 */
	public static final String WS_LOGIN_UPDATE_INFO_NEEDED = "error";
	
	// Status codes
	public static final int SERVER_RESPONSE_NO_CONTENT = 204;
	/**
	 * Status codes are the standard HTTP values, listed out of numeric order.
	 */
	public static final int SERVER_RESPONSE_BAD_REQUEST = 400;
	public static final int SERVER_RESPONSE_FORBIDDEN = 403;
	public static final int SERVER_RESPONSE_UNAUTHORIZED = 401;
	public static final int SERVER_RESPONSE_CONFLICT = 409;
	public static final int SERVER_RESPONSE_NOT_FOUND = 404;
	
	// Other client constants
	public static final int USER_PASSWORD_MINIMAL_LENGTH = 6;
	public static final String FB_STATE_LOGIN_FAILED = "CLOSED_LOGIN_FAILED";
}
