/*
 * Application subclass that holds app-wide constants together with mutable static session state.
 * The constants are request and handler codes, tab indices, item types, download states, activity
 * request codes, broadcast action strings and server-relative paths. The session state covers the
 * current user, token, login state and server addresses, plus two shared lock objects. Numeric
 * codes are not unique across groups: 120 is both ROOT and GETVALIDATE, and 1 is GETUSERLIST,
 * SIGN_DOWNLOADING, TYPE_LINK and TAB_BROSWER. A code is therefore only meaningful inside the
 * switch or handler that reads it.
 */
package com.gardevik.gmpp.bean;

import android.app.Application;
import android.os.Environment;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Constants extends Application {

	/**
	 * Path only, with no host or scheme.
	 */
	public final static String ROOT_URL = "/Services/Identification/Server/httpRequest.ashx";

	/**
	 * DEPARTMENT_URL
	 */
	public final static String DEPARTMENT_URL = "department";

	/**
	 * EMPLOYEE_TABLE
	 */
	public final static String EMPLOYEE_TABLE = "employee";

	/**
	 * GROUP_URL
	 */
	public final static String GROUP_URL = "group";
	/**
	 * GETSERVERLIST_URL
	 */
	public static String GETSERVERLIST_URL;
	/**
	 * VERSION
	 */
	public final static int VERSION = 3;

	/**
	 * Non-final static state, shared by every class and thread with no locking. int fields start
	 * at 0 and String fields at null until assigned.
	 */
	public static int currentOrgid;

	public static String version_about;

	public static String pushserver_ip;

	public static int pushserver_port;
	/**
	 * Reentrant, so every lock() needs a matching unlock(), even when the same thread locks more
	 * than once.
	 */
	public static final Lock writeDBLock = new ReentrantLock();
	/**
	 * homepage address
	 */
	public final static String HOME_PAGE = "/Portal/m/home.aspx?_mbpt=1";
	/**
	 * Database name
	 */
	public final static String NAME = "im.db";
	public final static String DEPARTMENT_TABLE = "department";
	/**
	 * Computed once, when the class is initialised, from the external storage directory.
	 */
	public final static String FILE_DATA_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/GMPP/data.txt";
	/**
	 * MY DEPT List
	 */
	public final static int MYDEPT = 5001;

	/**
	 * OFTEN USER List
	 */
	public final static int OFTENUSER = 5002;

	/**
	 * OFTEN DEPT List
	 */
	public final static int OFTENDEPT = 5003;

	/**
	 * Changing network
	 */
	public final static String NET_CANCEL = "net_cancel";

	/***
	 * Connection timeout
	 */
	public final static String NET_TIMEOUT = "net_timeout";

	/***
	 * Network Error
	 */
	public final static String NET_ERROR = "net_error";

	/***
	 * Request to fail again
	 */
	public final static int ROOT = 120;

	/**
	 * @value Sign In
	 */
	public final static int SIGN = 112;

	/**
	 * @value Organization Change Message
	 */
	public final static int TALK = 118;

	/**
	 * Download states run from SIGN_DOWNLOAD_START = 0 to SIGN_DOWNLOAD_INTERRUPT = 4.
	 */
	public final static int SIGN_DOWNLOADING = 1;

	public final static int SIGN_DOWNLOAD_DONE = 2;

	public final static int SIGN_DOWNLOAD_FAILURE = 3;

	public final static int SIGN_DOWNLOAD_INTERRUPT = 4;

	public final static int SIGN_DOWNLOAD_START = 0;

	public final static String DOWNLOAD_SERVICE = "com.gardevik.gmpp.downloadapk";

	public final static String DOWNLOAD_SERVICE_DONE = "com.gardevik.gmpp.done";

	public final static String DOWNLOAD_SERVICE_START = "com.gardevik.gmpp.startdownload";

	public final static String DOWNLOAD_SERVICE_FAILURE = "com.gardevik.gmpp.failure";

	/**
	 * These three strings equal the platform's package added, removed and replaced broadcast
	 * actions.
	 */
	public final static String PACKAGE_REMOVED = "android.intent.action.PACKAGE_REMOVED";

	public final static String PACKAGE_ADDED = "android.intent.action.PACKAGE_ADDED";

	public final static String PACKAGE_REPLACED = "android.intent.action.PACKAGE_REPLACED";

	public final static int ADDMSGCACHE = 1021;

	public final static int FORCE_QUIT = 1023;

	public final static int SENDVIDEOCALLREQUEST = 1024;

	public final static int MESSAGE_PUSH = 1025;

	public final static int GETOFFICECOUNT = 1026;

	/**
	 * Request codes for activity results. ACTIVITY_SETTALKBG sits apart at 22.
	 */
	public static final int ACTIVITY_GET_IMAGE = 0;
	public static final int ACTIVITY_IMAGE_CAPTURE = 1;
	public static final int ACTIVITY_SEND_IMG = 2;
	public static final int ACTIVITY_VIDEOCALL = 3;
	public static final int ACTIVITY_UPLOAD_FILE = 4;
	public static final int ACTIVITY_SETTALKBG = 22;

	/**
	 * BOARDCASTRECEIVER_ACTION
	 */
	public static final String JUMP_TO_WEB = "android.intent.action.gardevik.Jump_To_Web";

	public static final String START = "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Start";

	public static final String PROGRESS = "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Progress";

	public static final String DONE = "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.Done";

	public static final String FAILURE = "com.gardevik.gmpp.TalkActivity.DownloadBroadCasta.failure";

	public static final String START0 = "com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.Start0";

	public static final String PROGRESS0 = "com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.Progress0";

	public static final String DONE0 = "com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.Done0";

	public static final String FAILURE0 = "com.gardevik.gmpp.FileFolderListActivity.ProgressBroadCastFolder.failure0";

	public static final String START1 = "com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.Start1";

	public static final String PROGRESS1 = "com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.Progress1";

	public static final String DONE1 = "com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.Done1";

	public static final String FAILURE1 = "com.gardevik.gmpp.ReceiveingFileActivity.ProgressReceiveingFile.failure1";

	public static final String START2 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.Start2";

	public static final String PROGRESS2 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.Progress2";

	public static final String DONE2 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.Done2";

	public static final String FAILURE2 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressReceiveFolderList.failure2";

	public static final String START3 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.Start3";

	public static final String PROGRESS3 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.Progress3";

	public static final String DONE3 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.Done3";

	public static final String FAILURE3 = "com.gardevik.gmpp.ReceiveFolderListActivity.ProgressPersonalFileList.failure3";

	public final static int VERIFYCODEINFO = 128;

	public final static int RECABIND = 130;

	public final static int GETSERVERLIST = 119;

	public final static int GETVALIDATE = 120;

	public final static int GETLOGINUIPARAMS = 121;

	public final static int VERIFYLOGININFO = 122;

	public final static int GETUSERINFOBYTICKET = 123;

	public final static int GETVERIFYCODE = 127;

	public final static int CABINDORVERIFY = 129;

	public final static int SINGLELOGIN_GETPARAM = 124;

	public final static int SINGLELOGIN_GETADDRESS = 125;

	public final static int SINGLELOGIN_REFRESH = 126;

	public static String currentToken;
	public static String currentSign;

	public final static int GROUPUPDATE1 = 116;

	public final static int GROUPUPDATE2 = 117;

	/**
	 * Byte item types whose order differs from the ICON_* ints below: TYPE_MENU is 0, but
	 * ICON_MENU is 2.
	 */
	public final static byte TYPE_MENU = 0;

	public final static byte TYPE_LINK = 1;

	public final static byte TYPE_APP = 2;

	/**
	 * ItemType values read by AppTree: only ICON_APP elements can take children, ICON_URL needs a
	 * Url and ICON_MENU needs a DownloadUrl.
	 */
	public final static int ICON_APP = 0;
	public final static int ICON_URL = 1;
	public final static int ICON_MENU = 2;

	public final static byte APP_NOT_DOWNLOAD = 0;
	public final static byte APP_DOWNLOADING = 1;
	public final static byte APP_HAS_DOWNLOADED = 2;

	/**
	 * Tab indices. WebviewAdapter also sends TAB_MAINTAB as a handler message code that dismisses
	 * the web list popup.
	 */
	public final static int TAB_MAINTAB = 0;
	public final static int TAB_BROSWER = 1;
	public final static int TAB_SETTING = 2;
	public final static int TAB_MODIFYPASSWORD = 3;
	public final static int TAB_ABOUT = 4;
	public final static int TAB_HOME = 5;

	public final static int DOWNLOADSERVICE = 6000;
	public final static int UPLOADSERVICE = 6001;

	public final static int CANCELUPDATEDEPT = 114;
	public final static int CANCELUPDATEUSER = 115;

	public static final int DEVICE_TYPE_PHONE = 0;
	public static final int DEVICE_TYPE_PAD = 1;

	/**
	 * Defaults to the pad layout until it is reassigned.
	 */
	public static int DeviceType = Constants.DEVICE_TYPE_PAD;

	public static String T6_SERVER = "";

	/**
	 * GETUSERLIST
	 */
	public final static int GETUSERLIST = 1;
	/**
	 * GETGROUPLIST
	 */
	public final static int GETGROUPLIST = 1000;
	/**
	 * GETOFTENDEPARTMENT
	 */
	public final static int GETOFTENDEPARTMENT = 1001;
	/**
	 * GETMYDEPANDUSERLIST
	 */
	public final static int GETMYDEPANDUSERLIST = 1002;
	/**
	 * GETORGANIZETYPELIST
	 */
	public final static int GETORGANIZETYPELIST = 1003;
	/**
	 * GETORGANIZEFIRSTNODE
	 */
	public final static int GETORGANIZEFIRSTNODE = 1004;
	/**
	 * GETCHILDDEPARTMENT
	 */
	public final static int GETCHILDDEPARTMENT = 1005;
	/**
	 * GETOFTENCONTACTS
	 */
	public final static int GETOFTENCONTACTS = 1006;
	/**
	 * GETDEPARTMENTUSERLIST
	 */
	public final static int GETDEPARTMENTUSERLIST = 1007;
	/**
	 * GETGROUPUSERLIST
	 */
	public final static int GETGROUPUSERLIST = 1008;
	/**
	 * EDITUSERSIGNATURE
	 */
	public final static int EDITUSERSIGNATURE = 1009;
	/***
	 * GETUSERDETAILINFO
	 */
	public final static int GETUSERDETAILINFO = 1010;
	/***
	 * GETUSERSIMPLEINFO
	 */
	public final static int GETUSERSIMPLEINFO = 1011;
	/***
	 * SEARCHUSER
	 */
	public final static int SEARCHUSER = 1012;
	/***
	 * LOGOUT
	 */
	public final static int LOGOUT = 1013;
	/***
	 * GETSHORTCUTLIST
	 */
	public final static int GETSHORTCUTLIST = 1014;
	/***
	 * LOGIN
	 */
	public final static int LOGIN = 1015;
	/***
	 * SENDMESSAGE
	 */
	public final static int SENDMESSAGE = 1016;
	/***
	 * SEARCHDEPT
	 */
	public final static int SEARCHDEPT = 1017;
	/***
	 * TALKSCROLL
	 */
	public final static int TALKSCROLL = 1018;
	/**
	 * GETUSERSTATES
	 */
	public final static int GETUSERSTATES = 1019;
	/***
	 * GETUSERSTATE
	 */
	public final static int GETUSERSTATE = 1020;
	/***
	 * SENDBROADMSG
	 */
	public final static int SENDBROADMSG = 10160;
	/***
	 * getroles
	 */
	public final static int GETROLES = 10050;

	/***
	 * Number of displayed pages
	 */
	public final static int NUMBERPAGE = 15;

	/***
	 * webview number
	 */
	public final static int WEBVIEWNUMBER = 0;

	/**
	 * currentUserid and currentUsername start as null, while password, usercode and page start as
	 * empty strings, so checks on this state must handle both null and empty.
	 */
	public static String currentUserid;
	public static String currentUsername;
	public static boolean currentLoginState = false;
	public static String currentPassword = "";
	public static String currentUsercode = "";
	public static String currentPage = "";
	/**
	 * Server addresses stay null until assigned at runtime.
	 */
	public static String fileServeraddress = null;
	public static String ClientUpdateServer = null;
	public static boolean IS_FROM_IM = false;
	public static String model = "";
	/**
	 * Shared monitor for synchronized blocks across classes.
	 */
	public static final Object mutex = new Object();
}
