package com.admixer.common;

import android.content.Context;

import com.admixer.common.command.Command;
import com.admixer.common.command.ConfigCommand;
import com.admixer.common.util.FileUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Requests the media config, from the server or from its cached file, and hands it to
 * AdMixerManager.handleConfigResponse.
 */
public class ServerConfigLoader implements Command.OnCommandCompletedListener {

	public interface ServerConfigListener {
		void onServerConfigReady();
		void onServerConfigFailed();
	}

	static ServerConfigLoader instance = null;

	/** Auto-close time of an interstitial in ms; 0 keeps it open. */
	public int closeDelayMs = 0;

	Context context;
	boolean forceRefresh = false;
	ConfigCommand command;

	public static ServerConfigLoader getInstance() {
		if(instance == null) {
			instance = new ServerConfigLoader();
		}
		return instance;
	}

	/**
	 * The media key and ad unit ids are the manager's own; ConfigCommand reads them from there. A
	 * cached config is refreshed from the server; without one, the manager's loadConfig asks it.
	 */
	public void start(Context context, String mediaKey, ArrayList<String> adunitIds) {
		// The application context is kept rather than the caller's, since this singleton outlives
		// any activity.
		this.context = context.getApplicationContext();
		if(hasCachedConfig()) {
			requestConfig(false, 5);
		}
	}

	public boolean hasCachedConfig() {
		// This is false before start, because context is still null.
		return context != null && FileUtil.fileExists(Constants.getMediaConfFile(context));
	}

	/**
	 * While force refresh is on, the cache is skipped.
	 */
	public void requestConfig(boolean useCache, int retryCount) {
		// Each call replaces command. The earlier request is not cancelled, and its answer still
		// reaches onCommandCompleted.
		command = new ConfigCommand(context, null, useCache && !forceRefresh, retryCount);
		command.setOnCommandResult(this);
		command.execute();
	}

	public void cancel() {
		if(command != null) {
			command.cancel();
			command = null;
		}
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	@Override
	public void onCommandCompleted(Command command) {
		// The field is cleared only when the finished command is the current one, so a newer
		// request stays cancellable.
		if(this.command == command) {
			this.command = null;
		}
		// A non-zero error code, or a body that is not a JSON object, gives null, and that is
		// reported as a failure.
		JSONObject json = command.getErrorCode() == 0 ? ((ConfigCommand)command).getJsonResult() : null;
		AdMixerManager.getInstance().handleConfigResponse(context, json, json != null);
	}
}
