/*
 * Groups integer message codes into nested classes, each holding the codes for one set of screens
 * or tasks. Most classes follow one scheme: 0 network error, 1 request OK, -1 request error, -2
 * server error, 2 a class-specific request, 3 request over and 4 list refresh. The same values
 * repeat across classes, so a receiver must know which class its codes come from.
 */
package com.meltevo.shouyou.util;

public class Msg {

	public static class user {
		/**
		 * These four result codes (0, 1, -1 and -2) appear with the same values in every request
		 * class below.
		 */
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_USERINFO = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		/**
		 * Refresh is 4 in every request class except a1, where 4 is a request code.
		 */
		public static final int MSG_REFRESH_LIST = 4;
	}

	public static class game {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_GAMELIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	/**
	 * Same numbering as user; only the name of code 2 differs.
	 */
	public static class a2 {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_HOT_GAMELIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	/**
	 * Unlike the other request classes, this one has three request codes, 2, 3 and 4. Request over
	 * therefore moves to 5 and refresh to 6, so a handler switching on these cannot reuse the
	 * shared values.
	 */
	public static class a1 {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_INDEX_LIKEGAME = 3;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_INDEX_GAMELIST = 4;
		public static final int MSG_REQUEST_INDEX_TITLE = 2;
		public static final int MSG_REQUEST_OVER = 5;
		public static final int MSG_REFRESH_LIST = 6;
	}

	public static class b2 {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_MYCARD = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	public static class faverategame {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_FAVERATE_GAMELIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	public static class task {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_TASKLIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	/**
	 * Same numbering as the shared scheme, but code 4 is named MSG_REFRESH rather than
	 * MSG_REFRESH_LIST.
	 */
	public static class taskdetail {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_TASK_INFO = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH = 4;
	}

	public static class d {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_SERVERLIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	public static class f {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_RESULTLIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
		public static final int MSG_NULL_LIST = 4;
	}

	public static class g {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_GIFTLIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	public static class b1 {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_ALLGIFT = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	/**
	 * Uses its own numbering from 1 to 4 with no network-error code, so its values do not line up
	 * with the request classes.
	 */
	public static class app {
		public static final int VERSION_UPDATE = 1;
		public static final int VERSION_NOT_UPDATE = 2;
		public static final int ERROR = 3;
		public static final int START = 4;
	}

	/**
	 * Same numbering as game; code 2 is the only name that differs.
	 */
	public static class c {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_GAMETYPE = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	public static class e {
		public static final int MSG_NETWORK_ERROR = 0;
		public static final int MSG_REQUEST_TRAILERLIST = 2;
		public static final int MSG_REQUEST_OK = 1;
		public static final int MSG_SERVER_ERROR = -2;
		public static final int MSG_REQUEST_ERROR = -1;
		public static final int MSG_REQUEST_OVER = 3;
		public static final int MSG_REFRESH_LIST = 4;
	}

	/**
	 * Progress codes run from 0 to 3; success and interrupt (1 and 2) come before the start value
	 * 3.
	 */
	public static class progress {
		public static final int MSG_SET_PROGRESS = 0;
		public static final int MSG_DOWNLOAD_INTERRUPT = 2;
		public static final int MSG_DOWNLOAD_SUCCESS = 1;
		public static final int MSG_DOWNLOAD_START = 3;
	}

	/**
	 * Download states run from -1 to 4; here 0 means waiting, whereas in the request classes 0 is
	 * a network error.
	 */
	public static class state {
		public static final int MSG_DOWNLOADING = 1;
		public static final int MSG_PAUSE = 2;
		public static final int MSG_WAITING = 0;
		public static final int MSG_DOWNED = 3;
		public static final int MSG_NODOWN = -1;
		public static final int MSG_INSTALLED = 4;
	}

}
