/*
 * Holds one shared manager that maps network names to adapter class names, starts config loading
 * for a media key, and passes each config to a policy object reached only through reflection. A
 * config response goes through handleConfigResponse: applyConfig raises the serial, binds
 * AdMixerPolicy and hands it the adapter map with the JSON, then the registered listeners hear
 * whether a config came back. Ad code then asks the bound policy for the next adapter, unit
 * objects and their settings, and reports load results back to it. The per-unit getters read one
 * JSON field each and fall back to a default on any failure.
 */
package com.admixer.common;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

import org.json.JSONObject;

public class AdMixerManager {

	///////////////////////////////////////////////////////////////////////////////////////
	// 광고그룹 설정을 담당하는 클래스
	// - 광고그룹 아이디 관리 하고, 해당 광고그룹 정보를 가지고 있음
	// - 광고그룹 아이디에 따른 미디에이션 설정정보 받아옴
	///////////////////////////////////////////////////////////////////////////////////////
	public String mediaKey;
	/**
	 * Ids handed to the config loader at init; isAdunitInitialized checks membership here.
	 */
	public ArrayList<String> adunitIds = new ArrayList<String>();

	static AdMixerManager instance = null;
	/**
	 * Starts at -1 so the first applied config makes it 0.
	 */
	int configSerial = -1;

	/**
	 * Holds only classes that loaded on this classpath; the whole map goes to the policy's
	 * updateConfig.
	 */
	HashMap<String, String> adapterClassNames = new HashMap<String, String>();
	HashMap<String, String> customParams = new HashMap<String, String>();
	/**
	 * One listener per owner key; a second registerAdView under the same owner keeps the first
	 * listener.
	 */
	HashMap<String, ServerConfigLoader.ServerConfigListener> configListeners;

	/**
	 * Set with the Method fields by bindPolicy; until then the getters that check for null return
	 * null.
	 */
	Object policyInstance;
	Method versionMethod;
	Method updateConfigMethod;
	Method selectAdapterMethod;
	Method updateLoadResultMethod;
	Method getAdUnitMethod;
	Method getAdUnitConfigMethod;
	Method getAdConfigMethod;
	Method getObjectMethod;
	Method setObjectMethod;
	Method setLogLevelMethod;
	Method increaseAdSerialMethod;

	public int tagForChildDirectedTreatment = -1;

	/**
	 * Each built-in network is kept only if its class can be loaded.
	 */
	AdMixerManager() {
		registerAdapter("admixerrtb",
				"com.admixer.mediation.AdMixerAdapter");
		registerAdapter("admixer",
				"com.admixer.mediation.AdMixerHouseAdapter");

		configListeners = new HashMap<String, ServerConfigLoader.ServerConfigListener>();
	}

	/**
	 * A missing class logs at Debug and returns false without touching the map; a repeated network
	 * name replaces the earlier class name.
	 */
	public boolean registerAdapter(String network, String className) {
		try {
			Class.forName(className);
		} catch (ClassNotFoundException e) {
			Logger.writeLog(Logger.LogLevel.Debug, network + " Library Missing");
			return false;
		}

		adapterClassNames.put(network, className);
		return true;
	}

	public String getAdapterClassName(String network) {
		if(adapterClassNames.containsKey(network)) {
			return adapterClassNames.get(network);
		}
		return null;
	}

	public static AdMixerManager getInstance() {
		if(instance == null) {
			instance = new AdMixerManager();
		}
		return instance;
	}

	/**
	 * Only the first call takes effect, even if a later call passes a different key; the loader is
	 * started before loadConfig asks it for a config.
	 */
	public void initWithMediaKey(Context context, String mediaKey) {
		if(this.mediaKey != null) {
			return;
		}
		this.mediaKey = mediaKey;

		ServerConfigLoader.getInstance().start(context, mediaKey, adunitIds);
		loadConfig();
	}

	/**
	 * The cached config answers when there is one; without it, ConfigCommand asks the server, and
	 * listeners are told when the config arrives.
	 */
	public void loadConfig() {
		ServerConfigLoader.getInstance().requestConfig(true, 5);
	}

	/**
	 * Cancels any pending request, then asks again with false as the first argument instead of
	 * loadConfig's true.
	 */
	public void clearConfigs() {
		ServerConfigLoader.getInstance().cancel();
		ServerConfigLoader.getInstance().requestConfig(false, 5);
	}

	/**
	 * hasValue alone decides whether the config is applied, while the success sent to listeners
	 * depends only on config being non-null, so a non-null config with hasValue false reports
	 * success without being applied.
	 */
	public void handleConfigResponse(Context context, JSONObject config, boolean hasValue) {
		if(hasValue) {
			applyConfig(context, config);
		}

		if(config == null) {
			notifyConfigListeners(false);
		} else {
			notifyConfigListeners(true);
		}
	}

	/**
	 * Listeners run while the map lock is held, over a copy of the map, so a callback may add or
	 * remove a listener and the others are still told.
	 */
	public void notifyConfigListeners(boolean success) {
		try {
			ServerConfigLoader.ServerConfigListener item;
			synchronized(configListeners) {
				int count = configListeners.size();
				Logger.writeLog(Logger.LogLevel.Debug, "Config Info Listener Count : " + count);

				for(Object listener : configListeners.values().toArray()) {
					item = (ServerConfigLoader.ServerConfigListener) listener;
					if(success) {
						item.onServerConfigReady();
					} else {
						item.onServerConfigFailed();
					}
				}
			}
		} catch(ConcurrentModificationException e) {
		}
	}

	public boolean hasAdObject(String owner) {
		if(configListeners.containsKey(owner)) {
			return true;
		}
		return false;
	}

	public void registerAdView(String owner, ServerConfigLoader.ServerConfigListener item) {
		if(!configListeners.containsKey(owner)) {
			configListeners.put(owner, item);
		}
	}

	/**
	 * Removal is by owner key only.
	 */
	public void unregisterAdView(String owner, ServerConfigLoader.ServerConfigListener item) {
		configListeners.remove(owner);
	}

	/**
	 * The serial rises even when binding or updating the policy fails.
	 */
	void applyConfig(Context context, JSONObject json) {
		configSerial++;

		try {
			// Binding on every config makes a fresh policy object, so updateConfig goes to the
			// newest instance.
			loadPolicy();
			callUpdateConfig(context, adapterClassNames, json);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	void loadPolicy() {
		bindPolicy(AdMixerPolicy.class);
	}

	boolean bindPolicy(Class<?> clazz) {
		try {
			// Every method is looked up into locals first, so if any lookup fails the catch
			// returns false and the fields keep the previous binding.
			Object target = clazz.getConstructor().newInstance();
			Method versionMethod = clazz.getMethod("getVersion");
			Method updateConfigMethod = clazz.getMethod("updateConfig", new Class[] {Context.class, HashMap.class, JSONObject.class});
			Method selectAdapterMethod = clazz.getMethod("selectAdapter", new Class[] {Context.class, Object.class});
			Method updateLoadResultMethod = clazz.getMethod("updateLoadResult", new Class[] {Context.class, int.class, String.class, int.class, Object.class, String.class});
			Method getAdUnitMethod = clazz.getMethod("getAdunit", new Class[] {String.class});
			Method getAdUnitConfigMethod = clazz.getMethod("getAdunitConfig", new Class[] {String.class});
			Method getAdConfigMethod = clazz.getMethod("getAdConfig", new Class[] {Object.class, String.class});
			Method getObjectMethod = clazz.getMethod("getObject", new Class[] {int.class, Object.class});
			Method setObjectMethod = clazz.getMethod("setObject", new Class[] {int.class, Object.class});
			Method setLogLevelMethod = clazz.getMethod("setLogLevel", new Class[] {int.class});
			Method increaseAdSerialMethod = clazz.getMethod("increaseAdSerial", new Class[] {Object.class});

			policyInstance = target;
			this.versionMethod = versionMethod;
			this.updateConfigMethod = updateConfigMethod;
			this.selectAdapterMethod = selectAdapterMethod;
			this.updateLoadResultMethod = updateLoadResultMethod;
			this.getAdUnitMethod = getAdUnitMethod;
			this.getAdUnitConfigMethod = getAdUnitConfigMethod;
			this.getAdConfigMethod = getAdConfigMethod;
			this.getObjectMethod = getObjectMethod;
			this.setObjectMethod = setObjectMethod;
			this.setLogLevelMethod = setLogLevelMethod;
			this.increaseAdSerialMethod = increaseAdSerialMethod;

			// Sends the Logger level as its ordinal, so Warn is sent as 2; the fields are already
			// assigned, so a failure here keeps the new binding but returns false.
			setLogLevelMethod.invoke(target, Logger.getLogLevel().ordinal());

			return true;
		} catch(Throwable ex) {
			ex.printStackTrace();
		}

		return false;
	}

	boolean callUpdateConfig(Context context, HashMap<String, String> networkList, JSONObject json) {
		if(policyInstance == null) {
			return false;
		}

		try {
			updateConfigMethod.invoke(policyInstance, context, networkList, json);
			return true;
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the adapter name the policy picks for this unit, or null when no policy is bound or
	 * the call fails.
	 */
	public String nextAdapter(Context context, Object adunit) {
		if(policyInstance == null) {
			return null;
		}

		try {
			return (String)selectAdapterMethod.invoke(policyInstance, context, adunit);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Before a policy binds, the invoke throws and the error is only printed, so the report is
	 * dropped.
	 */
	public void reportEvent(Context context, int resultCode, String errorMessage, int loadingTime, Object adunit, String adapterName) {
		try {
			updateLoadResultMethod.invoke(policyInstance, context, resultCode, errorMessage, loadingTime, adunit, adapterName);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public void resetDispatch(Object adunit) {
		try {
			increaseAdSerialMethod.invoke(policyInstance, adunit);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}	
	}

	/**
	 * Checks the method rather than the instance; bindPolicy sets both together.
	 */
	public Object getAdUnit(String adUnitId) {
		if(getAdUnitMethod == null) {
			return null;
		}

		try {
			return getAdUnitMethod.invoke(policyInstance, adUnitId);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public JSONObject getAdUnitConfig(String adUnitId) {
		if(getAdUnitConfigMethod == null) {
			return null;
		}

		try {
			return (JSONObject)getAdUnitConfigMethod.invoke(policyInstance, adUnitId);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Stores the pair in customParams; a repeated name overwrites its earlier value.
	 */
	public void recordFailure(String name, String value) {
		customParams.put(name, value);
	}

	public JSONObject getAdapterParams(Object adunit, String adapterName) {
		if(policyInstance == null) {
			return null;
		}

		try {
			return (JSONObject)getAdConfigMethod.invoke(policyInstance, adunit, adapterName);
		} catch(Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * The interval is in seconds, so 30 gives 30000; a null config or missing key throws into the
	 * catch and gives Constants.intervalMillis.
	 */
	public long getAdunitInterval(String adUnitId) {
		try {
			JSONObject config = getAdUnitConfig(adUnitId);
			return config.getLong("interval") * 1000;
		} catch(Throwable e) {
		}
		return Constants.intervalMillis;
	}

	/**
	 * Same pattern: a fullscreen_timeout of 5 gives 5000, any failure gives
	 * Constants.shortTimeoutMillis.
	 */
	public long getDefaultInterstitialTimeout(String adUnitId) {
		try {
			JSONObject config = getAdUnitConfig(adUnitId);
			return config.getLong("fullscreen_timeout") * 1000;
		} catch(Throwable e) {
		}
		return Constants.shortTimeoutMillis;
	}

	/**
	 * The width is read as a string and parsed, so "320" gives 320; a missing or non-numeric value
	 * gives 0.
	 */
	public int getAdWidth(String adUnitId) {
		try {
			JSONObject config = getAdUnitConfig(adUnitId);
			return Integer.parseInt(config.getString("width"));
		} catch(Throwable e) {
		}
		return 0;
	}

	public int getAdHeight(String adUnitId) {
		try {
			JSONObject config = getAdUnitConfig(adUnitId);
			return Integer.parseInt(config.getString("height"));
		} catch(Throwable e) {
		}
		return 0;
	}

	public int getInterstitialType(String adUnitId) {
		try {
			JSONObject config = getAdUnitConfig(adUnitId);
			return Integer.parseInt(config.getString("fullscreen"));
		} catch(Throwable e) {
		}
		return 0;
	}

	public int getConfigSerial() {
		return configSerial;
	}

	public String getMediaKey() {
		return mediaKey;
	}

	public boolean isAdunitInitialized(String adunitId) {
		if(adunitIds != null) {
			if(adunitIds.contains(adunitId)) {
				return true;
			}
		}
		return false;
	}
}
