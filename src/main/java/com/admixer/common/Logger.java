/*
 * Writes messages to the Android log under one tag, filtered by a process-wide level.
 */
package com.admixer.common;

import android.util.Log;

public class Logger {
	public static enum LogLevel {None, Error, Warn, Info, Debug, Verbose};

	static final String TAG = "AdMixer";
	static LogLevel logLevel = LogLevel.Warn;

	public static void setLogLevel(LogLevel logLevel) {
		Logger.logLevel = logLevel;
	}

	public static LogLevel getLogLevel() {
		return logLevel;
	}

	/**
	 * A message passes when its level's ordinal is at most the current one, so the default Warn
	 * lets Error and Warn through.
	 */
	public static void writeLog(LogLevel level, String msg) {
		// check log level
		if(logLevel.ordinal() < level.ordinal())
			return;

		switch(level) {
		case Error:
			Log.e(TAG, msg);
			break;
		case Warn:
			Log.w(TAG, msg);
			break;
		case Info:
			Log.i(TAG, msg);
			break;
		case Debug:
			Log.d(TAG, msg);
			break;
		case Verbose:
			Log.v(TAG, msg);
			break;
		default:
			Log.d(TAG, msg);
			break;
		}
	}
}
