/*
 * Decides whether a log line reaches android.util.Log by three checks in turn: the global
 * loggingEnabled switch, the flag for the caller's Module, and the numeric level. logVerbose,
 * logWarning and logError each run these checks and then call Log.v, Log.w or Log.e, and the short
 * aliases at the end only forward to one of them. Every switch is a public static field, so any
 * code can change it at run time and the next call sees the new value.
 */
package com.calnodex.classconnect;

import android.util.Log;

// determine what should/should not be logged .. all modules/level can be switched off or on
public class LogConfig {
	public static boolean serviceEnabled = true;
	public static boolean smsEnabled = true;
	public static boolean utilsEnabled = true;
	public static boolean dbEnabled = true;
	// if this is false then logging is switched off for every module/level
	public static boolean loggingEnabled = true;
	/**
	 * Lowest severity still logged: 1 lets verbose, warning and error through, 2 drops verbose, 3
	 * leaves only errors, and 4 or more silences all three.
	 */
	public static int level = 1;
	
	// modules being logged - can be individually switched off as well
	public static boolean aboutEnabled = true;
	public static boolean connectionEnabled = true;
	public static boolean crBcastEnabled = true;
	public static boolean groupEnabled = true;
	public static boolean groupSelEnabled = true;
	public static boolean crTchEnabled = true;
	public static boolean indGroupSelEnabled = true;
	public static boolean tchGroupSelEnabled = true;	
	public static boolean indSelEnabled = true;
	public static boolean tchSelEnabled = true;
	public static boolean msgIndvEnabled = true;
	public static boolean msgIndvRespEnabled = true;
	public static boolean logEnabled = true;
	public static boolean mainEnabled = true;
	public static boolean mgmtEnabled = true;
	public static boolean msgBcastEnabled = true;
	public static boolean msgBcastRespEnabled = true;
	public static boolean msgListEnabled = true;
	public static boolean msgRespEnabled = true;
	public static boolean tchMsgListEnabled = true;
	public static boolean tchMsgRespEnabled = true;
	public static boolean phnumEnabled = true;
	public static boolean pictureEnabled = true;
	public static boolean schoolEnabled = true;

	// modules to pick from for logging
	public enum Module {
		/**
		 * MOD_ALL has no flag of its own and falls to the default case in isModuleEnabled, so a
		 * message tagged with it is never logged.
		 */
		MOD_ALL, MOD_ABOUT, MOD_CONNECTION, MOD_CR_BCAST, MOD_GROUP, MOD_GROUP_SEL, MOD_CR_TCH, MOD_IND_GROUP_SEL, MOD_TCH_GROUP_SEL,
		MOD_IND_SEL, MOD_TCH_SEL, MOD_MSG_INDV, MOD_MSG_INDV_RESP, MOD_LOG, MOD_MAIN, MOD_MGMT, MOD_MSG_BCAST,
		MOD_MSG_BCAST_RESP, MOD_MSG_LIST, MOD_MSG_RESP, MOD_TCH_MSG_LIST, MOD_TCH_MSG_RESP, MOD_PHNUM, MOD_PICTURE,
		MOD_SCHOOL, MOD_SERVICE, MOD_SMS, MOD_UTILS, MOD_DB
	};
	
	// check if the passed in module has been selected for logging
	public static boolean isModuleEnabled(Module mod){
		// Each Module constant except MOD_ALL maps to its own boolean field; a new constant needs
		// its own case here, or it too falls to default and returns false.
		switch (mod){
			case MOD_ABOUT:
				return aboutEnabled;
			case MOD_CONNECTION:
				return connectionEnabled;
			case MOD_CR_BCAST:
				return crBcastEnabled;
			case MOD_GROUP:
				return groupEnabled;
			case MOD_GROUP_SEL:
				return groupSelEnabled;
			case MOD_CR_TCH:
				return crTchEnabled;
			case MOD_IND_GROUP_SEL:
				return indGroupSelEnabled;
			case MOD_TCH_GROUP_SEL:
				return tchGroupSelEnabled;
			case MOD_IND_SEL:
				return indSelEnabled;
			case MOD_TCH_SEL:
				return tchSelEnabled;
			case MOD_MSG_INDV:
				return msgIndvEnabled;
			case MOD_MSG_INDV_RESP:
				return msgIndvRespEnabled;
			case MOD_LOG:
				return logEnabled;
			case MOD_MAIN:
				return mainEnabled;
			case MOD_MGMT:
				return mgmtEnabled;
			case MOD_MSG_BCAST:
				return msgBcastEnabled;
			case MOD_MSG_BCAST_RESP:
				return msgBcastRespEnabled;
			case MOD_MSG_LIST:
				return msgListEnabled;
			case MOD_MSG_RESP:
				return msgRespEnabled;
			case MOD_TCH_MSG_LIST:
				return tchMsgListEnabled;
			case MOD_TCH_MSG_RESP:
				return tchMsgRespEnabled;
			case MOD_PHNUM:
				return phnumEnabled;
			case MOD_PICTURE:
				return pictureEnabled;
			case MOD_SCHOOL:
				return schoolEnabled;
			case MOD_SERVICE:
				return serviceEnabled;
			case MOD_SMS:
				return smsEnabled;
			case MOD_UTILS:
				return utilsEnabled;
			case MOD_DB:
				return dbEnabled;
			default:
				return false;
		}
	}
	// the following methods are called within each module to log the message 
	public static void logVerbose (Module mod, String id, String val){
		if (loggingEnabled && isModuleEnabled(mod)){
			// Verbose passes only while level is 1 or lower, so level 2 already makes this false.
			if (1 >= level){
				Log.v(id, val);
			}
		}
	}
	
	public static void logWarning (Module mod, String id, String val){
		if (loggingEnabled && isModuleEnabled(mod)){
			// Warnings pass while level is 2 or lower.
			if (2 >= level){
				Log.w(id, val);
			}
		}
	}

	public static void logError (Module mod, String id, String val){
		if (loggingEnabled && isModuleEnabled(mod)){
			// Errors pass for level 3 or lower, so they are the last to be cut as level rises.
			if (3 >= level){
				Log.e(id, val);
			}
		}
	}

	// the names the modules call the three levels by
	public static void debug (Module mod, String id, String val){ logVerbose(mod, id, val); }
	/**
	 * debug, logDebug, v, log, info and logInfo all land at verbose level and print through Log.v.
	 */
	public static void logDebug (Module mod, String id, String val){ logVerbose(mod, id, val); }
	public static void v (Module mod, String id, String val){ logVerbose(mod, id, val); }
	public static void log (Module mod, String id, String val){ logVerbose(mod, id, val); }
	public static void info (Module mod, String id, String val){ logVerbose(mod, id, val); }
	public static void logInfo (Module mod, String id, String val){ logVerbose(mod, id, val); }
	/**
	 * warn, warning, logWarn and w all go through logWarning and Log.w.
	 */
	public static void warn (Module mod, String id, String val){ logWarning(mod, id, val); }
	public static void warning (Module mod, String id, String val){ logWarning(mod, id, val); }
	public static void logWarn (Module mod, String id, String val){ logWarning(mod, id, val); }
	public static void w (Module mod, String id, String val){ logWarning(mod, id, val); }
	/**
	 * error and e both go through logError and Log.e.
	 */
	public static void error (Module mod, String id, String val){ logError(mod, id, val); }
	public static void e (Module mod, String id, String val){ logError(mod, id, val); }

}
