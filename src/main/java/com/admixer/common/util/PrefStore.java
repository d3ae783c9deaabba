/*
 * Opens the named SharedPreferences in private mode, so only this app can read them.
 */
package com.admixer.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {
	public static SharedPreferences getPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
