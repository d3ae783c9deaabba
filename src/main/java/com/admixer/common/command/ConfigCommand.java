package com.admixer.common.command;

import android.content.Context;
import android.text.TextUtils;

import com.admixer.common.AdMixerManager;
import com.admixer.common.Constants;
import com.admixer.common.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The media config request. A null url asks the media config url for the manager's media key and
 * ad unit ids. With useCache it answers from the cached config file when there is one; a config
 * from the server is written to that file.
 */
public class ConfigCommand extends HttpCommand {

	boolean useCache;

	public ConfigCommand(Context context, String url, boolean useCache, int retryCount) {
		// The url is built once, here, so the media key and ad unit ids are read at construction.
		super(context, url != null ? url : Constants.selectedMediaConfUrl
				+ "?media_key=" + encode(AdMixerManager.getInstance().mediaKey)
				+ "&adunit_ids=" + encode(TextUtils.join(",", AdMixerManager.getInstance().adunitIds))
				+ "&os=android&sdk_ver=2.1.0");
		this.useCache = useCache;
		setRetryCount(retryCount);
	}

	@Override
	protected void run() {
		String path = Constants.getMediaConfFile(context);
		if (useCache && FileUtil.fileExists(path)) {
			result = FileUtil.readFileText(path);
			// An unreadable cache file is error -1.
			errorCode = result != null ? 0 : -1;
			return;
		}

		super.run();
		// Only a reply that parses as a JSON object is cached, so a bad answer never replaces a
		// good file.
		if (errorCode != 0 || getJsonResult() == null) return;

		try {
			// The directory is created first so that the file can be opened.
			FileUtil.makeDirs(Constants.getSdkDir(context));
			FileOutputStream output = new FileOutputStream(new File(path));
			output.write(result.getBytes("UTF-8"));
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
