/*
 * Numeric error codes in a common set and a login set; the callbacks treat status 0 as success and
 * pass any other code to onNG.
 */
package jp.co.obbetec.konnect;

interface KONNECTErrors {
	interface CommonError {
		int NOT_LOGGED_IN = 100;
		int INVALID_USER = 101;
		int ROOM_NOT_FOUND = 102;
		int NOT_SUBSCRIBED = 103;
		int DISCONNECTED = 300;
		int INVALID_SQLITE_KEY = 301;
		int SERVER_ERROR = 200;
		int WRONG_VERSION = 201;
		int REACHED_REQUESTS_PER_SECOND_PER_USER_LIMIT = 202;
		int BAD_REQUEST = 150;
		int UNKNOWN_REQUEST = 151;
		int WRONG_CONDITION = 160;
		int CONTAINS_NGWORD = 501;
	}

	interface LoginError {
		int CONTRACT_CLOSED = 1;
		int WRONG_PASSWORD = 2;
		int SUSPENDED_BY_ADMIN = 3;
		/**
		 * Same value as CommonError.INVALID_USER.
		 */
		int INVALID_USER = 101;
		int SERVER_MAINTENANCE = 50;
	}
}
