/*
 * Runs one ad slot by mediation: when a banner is attached, or when a subclass calls startLoad, it
 * checks preconditions, registers with the shared AdMixerManager, loads server config if needed,
 * then walks the dispatcher's adapter list, creating each adapter class by reflection and passing
 * it to the subclass's loadAdapter. Adapter callbacks drive the loop: a failure records the
 * adapter in failedAdapter and calls loadModule for the next one, while a success moves
 * loadingAdapter into currentAdapter and sends an impression log. Timers for load timeout, reload,
 * rolling retry and interstitial timeout are all messages on one Handler, and stopLoad removes
 * each of them. Subclasses supply the ad format, the interstitial flag (0 or 1), the adapter
 * loading and the fire* listener callbacks.
 */
package com.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.admixer.common.AdMixerManager;
import com.admixer.common.Constants;
import com.admixer.common.Logger;
import com.admixer.common.ServerConfigLoader;
import com.admixer.common.util.NetworkUtils;
import com.admixer.common.command.HttpCommand;
import com.admixer.mediation.MediationAdapter;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

abstract class BaseAdView extends RelativeLayout implements ServerConfigLoader.ServerConfigListener, MediationAdapter.AdAdapterListener {

	/**
	 * Set by setAdInfo and handed to the subclass on every loadAdapter call.
	 */
	Activity baseActivity = null;

	AdInfo adInfo = null;
	
	/**
	 * Set once the adunit config is found; after that, later config callbacks are ignored and
	 * startLoad goes straight to loadModule instead of calling loadConfig.
	 */
	boolean configLoaded;
	/**
	 * loadingAdapter is the adapter being asked for an ad right now; success moves it into
	 * currentAdapter and sets it to null, so later timeout and failure callbacks for it are
	 * ignored.
	 */
	MediationAdapter loadingAdapter;
	MediationAdapter currentAdapter;
	
	boolean isAttached;
	/**
	 * Makes startLoad and stopLoad idempotent: a second startLoad returns early until stopLoad
	 * clears this flag.
	 */
	boolean isLoaded;
	long startLoadTime = 0;
	boolean isPaused;
	/**
	 * True once success or failure has been reported to the listener; the reload handler uses it
	 * to tell whether the slot ended without a result.
	 */
	boolean isResultFired = false;
	
	/**
	 * Start time of the current slot; for interstitials, loadModule compares the time elapsed
	 * since then with the interstitial timeout.
	 */
	long slotLoadingTime = 0;
	boolean isReloadTimeout;
	boolean isTriedAll;
	int retyCount;
	boolean loadOnly = false;

	/**
	 * Once set, onAdReceived drops any success that arrives later; startLoad clears it.
	 */
	boolean isInterstitialFailed = false;
	/**
	 * Counts rolling passes over the adapter list after it runs out; it is compared with
	 * adInfo.maxRetryCountInSlot, where -1 means no limit, and 0 marks the first pass, which feeds
	 * slot_req in the impression log.
	 */
	int retryCountInSlot = 0;
	
	public BaseAdView(Context context) {
		super(context);
	}

	public BaseAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Optional Methods
	protected String getAdformat() { return ""; }
	/**
	 * 0 means banner and 1 means interstitial; the code compares this int everywhere rather than
	 * using a boolean.
	 */
	protected int isInterstitial() { return 0; }

	// Public Methods
	public void setAdInfo(AdInfo adinfo, Activity baseActivity) {
		// Must be called before loading, since startLoad fails with AX_ERR_INIT while adInfo is
		// null; baseActivity must be non-null because its window is touched below.
		this.adInfo = adinfo;
		this.baseActivity = baseActivity;
		// FLAG_HARDWARE_ACCELERATED exists from API 11, so SDK_INT > 10 guards it; the flag
		// applies to the whole activity window, not just this view.
		if(Build.VERSION.SDK_INT > 10) {
			this.baseActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
	}
	
	public String getCurrentAdapterName() {
		if(currentAdapter == null) return null;
		return currentAdapter.getAdapterName();
	}
	
	public String getLoadingAdapterName() {
		if(loadingAdapter == null) return null;
		return loadingAdapter.getAdapterName();
	}

	// View Event

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	
		// Only banners start on attach; interstitials load only when startLoad is called
		// explicitly.
		if(isInterstitial() == 0) {
			isAttached = true;
			startLoad(loadOnly);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Detaching stops loading for both kinds of view, interstitials included.
		super.onDetachedFromWindow();
		isAttached = false;
		stopLoad();
	}

	// Event Handler	
	@Override
	public void onServerConfigReady() {
		if(configLoaded) return;
		
		// With no adunit config the load fails and the manager's configs are cleared; configLoaded
		// stays false, so the next startLoad requests config again.
		if(AdMixerManager.getInstance().getAdUnitConfig(adInfo.adunitId) == null) {
			handleAdLoadFailed(AdMixer.AX_ERR_CONFIG_FAIL, "Failed to load adunit config (adunit ID : " + adInfo.adunitId + ")");
			AdMixerManager.getInstance().clearConfigs();
		} else {
			configLoaded = true;

			 //If need inters, but no support inters
			if(isInterstitial() == 1 && checkInterstitial() == false) return;
			
			 //If need default, but interstitial adunit
			if(isInterstitial() == 0&& checkInterstitial() == true) return;

			loadModule();
		}
	}
	
	@Override
	public void onServerConfigFailed() {
		if(configLoaded) return;
		handleAdLoadFailed(AdMixer.AX_ERR_CONFIG_FAIL, "Failed to load server config.");
	}

	// Abstract Handler
	protected abstract boolean loadAdapter(MediationAdapter adapter, Activity baseActivity);
	protected abstract void fireOnAdFailedToReceive(int errorCode, String message);
	protected abstract void fireOnAdReceived(String message);
	protected abstract void fireOnAdClicked(String adapterName);
	protected abstract void initAdControl();
	protected abstract void closeLastAdapter();

	// Control Handler
	protected void processHandlerMessage(Message msg) {
		switch (msg.what) {
		case MSG_TYPE_LOAD_TIMEOUT:
			handleLoadTimeout();
			break;

		case MSG_TYPE_RELOAD:
			
			// This reads as "no result fired yet". If adapters are still left, the timeout is only
			// flagged and the chain keeps running, so loadModule fails once the list runs out; no
			// new reload is scheduled in that case.
			if(!isResultFired == true) {
				isReloadTimeout = true;

				if(!isTriedAll) {
					Logger.writeLog(Logger.LogLevel.Debug, "Reload timeout(not all tried)");
					return;
				}
				
				Logger.writeLog(Logger.LogLevel.Debug, "Reload timeout(all tried)");
				handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, "All adapters failed");
				sendImpressionLog(null);
			}

			// In the background no reload happens and the timer is not rearmed.
			if(Constants.isInBackground(getContext())) return;

			// When offline, the reload is retried after Constants.timeoutMillis instead of
			// restarting now.
			if(!NetworkUtils.isNetworkConnected(getContext())) {
				startReloadTimer(Constants.timeoutMillis);
			} else {
				Logger.writeLog(Logger.LogLevel.Debug, "Reloading..." + toString());

				// Force refresh is on only while stopLoad and startLoad run, so only config
				// requests made during this restart see it.
				ServerConfigLoader.getInstance().setForceRefresh(true);
				stopLoad();
				startLoad(loadOnly);
				ServerConfigLoader.getInstance().setForceRefresh(false);
			}
			break;

		case MSG_TYPE_ROLLING:

			loadModule();
			break;
			
		case MSG_TYPE_INTERSTITIAL_TIMEOUT:
			Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Timer Timeout");
			
			long timeout = adInfo.getInterstitialTimeout();
			if(timeout <= 0) {
				timeout = AdMixerManager.getInstance().getDefaultInterstitialTimeout(adInfo.adunitId);
			}
			// Backdating the slot start by timeout + 1 makes loadModule see difftime > timeout,
			// and with isTriedAll set it fails at once. Example: timeout 5000 and now 100000 give
			// slotLoadingTime 94999 and difftime 5001.
			slotLoadingTime = System.currentTimeMillis() - ( timeout + 1 );
			isTriedAll = true;
			
			loadModule();
			break;
		}
	}
	
	protected void handleAdLoadFailed(int errorCode, String message) {
		// The interstitial timer is stopped first so it cannot fire after the failure, and an
		// interstitial is marked failed so any late success is dropped.
		stopInterstitialTimer();
		if(isInterstitial() == 1) isInterstitialFailed = true;
		fireOnAdFailedToReceive(errorCode, message);
		isResultFired = true;
	}

	protected void handleLoadTimeout() {
		// The timeout acts only if an adapter is still pending and checkEventFire reports that it
		// has not yet fired its own event.
		if (loadingAdapter == null) return;
		
		if (loadingAdapter.checkEventFire()) {
			return;
		}
		
		if(loadingAdapter == null) return;

		if(loadingAdapter != null) {
			// The timeout goes through the normal failure path, which logs the adapter as failed
			// and moves on to the next one.
			if(isInterstitial() == 1) isInterstitialFailed = true;
			onAdReceiveAdFailed(loadingAdapter.getAdapterName(), AdMixer.AX_ERR_TIMEOUT, "Load Timeout");
		}
	}

	protected void startLoadTimeoutTimer() {
		// Removing the old message first keeps at most one load timeout pending; it fires after 7
		// s.
		stopLoadTimeoutTimer();
		Message msg = handler.obtainMessage(MSG_TYPE_LOAD_TIMEOUT);
		handler.sendMessageDelayed(msg, DEFAULT_LOADING_TIMEOUT_INTERVAL);
	}

	protected void stopLoadTimeoutTimer() {
		handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
	}
	
	void stopInterstitialTimer() {
		// Banners never start an interstitial timer.
		if(isInterstitial() == 0) return;
		handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
		Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Timer Stopped");
	}
	
	static final int MSG_TYPE_LOAD_TIMEOUT = 1;
	static final int MSG_TYPE_RELOAD = 2;
	static final int MSG_TYPE_DELAYED_LOAD = 3;
	static final int MSG_TYPE_ROLLING = 4;
	static final int MSG_TYPE_DELAYED_STOP = 5;
	static final int MSG_TYPE_INTERSTITIAL_TIMEOUT = 6;
	/**
	 * Both intervals are 7000 ms.
	 */
	static final long DEFAULT_ROLLING_INTERVAL = 1000 * 7;
	static final long DEFAULT_LOADING_TIMEOUT_INTERVAL = 1000 * 7;
	
	/**
	 * All timers are messages on this Handler, so their callbacks run on the looper of the thread
	 * that built the view.
	 */
	Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			processHandlerMessage(msg);
		}
	};

	// Condition Method
	protected void closeAdapter(MediationAdapter adapter, ViewGroup targetView) {

		// The listener is cleared before closeAdapter so a closing adapter's callbacks no longer
		// reach this view.
		if (adapter == null)
			return;

		View view = adapter.getView();

		if (view != null) {
			if(adapter.getAdapterName() != "man" || (adapter.getAdapterName() == "man" && adapter.loadResult() == true)) {
				view.setVisibility(View.GONE);
				if (targetView != null) {
					targetView.removeView(view);
				}
			}
		}
		adapter.setAdAdapterListener(null);
		adapter.closeAdapter();
	}

	/**
	 * Return values differ by kind: for an interstitial view, true means the adunit supports
	 * interstitials; for a banner view, true means the adunit is interstitial-only. Each mismatch
	 * reports AX_ERR_ADUNIT, and any interstitial type other than 0 or 1 passes both checks.
	 */
	protected boolean checkInterstitial() {
		
		if(isInterstitial() == 1) {
			
			if (AdMixerManager.getInstance().getInterstitialType(adInfo.adunitId) == 0){
				
				String message = "This adunit ID(" + adInfo.adunitId + ") is not support interstitial";
				Logger.writeLog(Logger.LogLevel.Error, message);
	
				handleAdLoadFailed(AdMixer.AX_ERR_ADUNIT, message);
				return false;
			}
			return true;
		} else {
			
			if (AdMixerManager.getInstance().getInterstitialType(adInfo.adunitId) == 1){

				String message = "This adunit ID(" + adInfo.adunitId + ") is only support interstitial";
				Logger.writeLog(Logger.LogLevel.Error, message);
	
				handleAdLoadFailed(AdMixer.AX_ERR_ADUNIT, message);
				return true;
			}
		}

		return false;
	}
	
	// Common Method
	protected void startLoad(boolean loadOnly) {
		
		// Stored before any early return so that reloads and attach-time loads reuse the last
		// mode.
		this.loadOnly = loadOnly;
		
		// In the background, loading stops and isAttached is cleared, so a banner will not restart
		// until it is attached again.
		if (Constants.isInBackground(getContext())) {
			stopLoadAll();
			return;
		}
		
		if(isInterstitial() == 0 && isAttached == false) return;
		if (isPaused) {
			Logger.writeLog(Logger.LogLevel.Info, "AdView Paused");
			return;
		}	
		if (isLoaded)
			return;
		if (!NetworkUtils.isNetworkConnected(getContext())) {
			String message = "Internet is Not Connected";
			Logger.writeLog(Logger.LogLevel.Warn, message);
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, message);
			return;
		}
		if (adInfo == null) {
			String message = "AdInfo not set.";
			Logger.writeLog(Logger.LogLevel.Warn, message);
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, message);			
			return;
		}
		
		if(AdMixerManager.getInstance().getMediaKey() == null) {
			String message = "MediaKey not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)";
			Logger.writeLog(Logger.LogLevel.Debug, message);
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, message);			
			return;
		}
		
		if(!AdMixerManager.getInstance().isAdunitInitialized(adInfo.adunitId)) {
			String message = "Adunit not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)";
			Logger.writeLog(Logger.LogLevel.Warn, message);
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, message);			
			return;
		}
		
		// Loading fails while the manager already reports an ad object for this adunit;
		// registerAdView below registers this view.
		if(AdMixerManager.getInstance().hasAdObject(adInfo.adunitId)) {
			String message = "Ad Object with adunit ID(" + adInfo.adunitId + ") is already Exist";
			Logger.writeLog(Logger.LogLevel.Warn, message);
			handleAdLoadFailed(AdMixer.AX_ERR_INIT, message);			
			return;
		}
		
		// Per-slot state is reset only after every precondition has passed.
		isInterstitialFailed = false;
		
		isLoaded = true;
		isTriedAll = false;
		isReloadTimeout = false;
		isResultFired = false;
        slotLoadingTime = System.currentTimeMillis();
        retryCountInSlot = 0;
        
		initAdControl();

		// Failures left over from an earlier slot are not carried into this slot's logs.
		failedAdapter.clear();

		AdMixerManager.getInstance().registerAdView(adInfo.adunitId, this);
		Object config = AdMixerManager.getInstance().getAdUnit(adInfo.adunitId);
		if(config != null) {
			// Dispatch state is reset before nextAdapter walks the config for the new slot.
			AdMixerManager.getInstance().resetDispatch(config);
		}

		// With config already present, loading starts now; otherwise loadConfig runs and
		// onServerConfigReady carries on later.
		if (configLoaded == true) {	
			
			 //If need inters, but no support inters
			if(isInterstitial() == 1 && checkInterstitial() == false) return;
			 //If need default, but interstitial adunit
			if(isInterstitial() == 0 && checkInterstitial() == true) return;

			loadModule();
		} else {
			AdMixerManager.getInstance().loadConfig();
		}
		
		long timeout = adInfo.getInterstitialTimeout();
		if(timeout <= 0) {
			timeout = AdMixerManager.getInstance().getDefaultInterstitialTimeout(adInfo.adunitId);
		}	
		
		// A timeout of 0 or less starts no interstitial timer.
		if(isInterstitial() == 1 && timeout > 0) {
			Message msg = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
			handler.sendMessageDelayed(msg, timeout);

			Logger.writeLog(Logger.LogLevel.Debug, "Interstitial Timer Started : " + timeout);
		}
		
		Logger.writeLog(Logger.LogLevel.Info, "AdView Started");
	}

	protected void stopLoad() {
		
		if (isLoaded == false)
			return;

		isLoaded = false;
		
		// adInfo is non-null here, because isLoaded is only set after startLoad has checked
		// adInfo.
		AdMixerManager.getInstance().unregisterAdView(adInfo.adunitId, this);
		
		stopLoadTimeoutTimer();
		stopReloadTimer();
		stopInterstitialTimer();
		
		// Cancels any pending rolling retry scheduled by loadModule.
		handler.removeMessages(MSG_TYPE_ROLLING);
		
		failedAdapter.clear();

		// The adapter still loading is released, so its late result reaches no stopped view.
		closeLastAdapter();
		
		Logger.writeLog(Logger.LogLevel.Info, "AdView Stopped");
	}

	protected void stopLoadAll() {
		// Also clears isAttached, so a banner waits for the next attach before it can start again.
		isAttached = false;
		stopLoad();
	}

	protected MediationAdapter loadModule() {
		
		// A pending adapter that is not the one on display is released through closeLastAdapter
		// before another is chosen.
		if(loadingAdapter != currentAdapter) {
			closeLastAdapter();
		}

		if (Constants.isInBackground(getContext())) {
			stopLoadAll();
			return null;
		}

		AdMixerManager adMixerConfigManager = AdMixerManager.getInstance();

		Object config = adMixerConfigManager.getAdUnit(adInfo.adunitId);
		// With no dispatcher config the slot fails at once and any pending failures are logged.
		if(config == null) {
			String message = "Has no available adapters.(No Dispatcher Info)";
			
			handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, message);
			sendImpressionLog(null);
			return null;
		}
		
		if(isInterstitial() == 1) {

	        long difftime = System.currentTimeMillis() - slotLoadingTime;
	        long timeout = adInfo.getInterstitialTimeout();
			if(timeout <= 0) {
				timeout = AdMixerManager.getInstance().getDefaultInterstitialTimeout(adInfo.adunitId);
			}
	        Logger.writeLog(Logger.LogLevel.Info, "Interstitial Time difftime : " + difftime + " & timeout : " + timeout);
	        
	        // Past the interstitial deadline the slot is flagged as timed out, and it fails here
	        // only if every adapter has already been tried.
	        if(difftime > timeout) {
	        	isReloadTimeout = true;
	        	Logger.writeLog(Logger.LogLevel.Debug, "Reload timeout");
	        	if(isTriedAll) {
					String message = "Has no available adapters.";
					handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, message);
					sendImpressionLog(null);
					return null;
	        	}
	        }
		}
		
		
		while (true) {
			
			// applyConfigSerial is static and shared by all views; when the manager's config
			// serial changes, pending failures are logged before the new config is walked.
			int serial = adMixerConfigManager.getConfigSerial();
			if(serial != applyConfigSerial) {
				if(failedAdapter.size() > 0) {
					sendImpressionLog(null);
				}
				applyConfigSerial = serial;
			}

			String adapterName = AdMixerManager.getInstance().nextAdapter(
					getContext(), config);

			// nextAdapter returns null once the list is used up.
			if (adapterName == null) {
				isTriedAll = true;
				
				Logger.writeLog(Logger.LogLevel.Debug, "All adapters tried (2)");

				// Example with maxRetryCountInSlot 2: the first two times the list runs out, the
				// count goes to 1 and then 2 and a roll is scheduled; the third time isOverRetry
				// holds and the slot fails, so there are three passes in all.
				boolean isOverRetry = (isInterstitial() == 1) && (adInfo.maxRetryCountInSlot != -1) && (retryCountInSlot >= adInfo.maxRetryCountInSlot);

				if(isReloadTimeout || isOverRetry) {
					String message = "Has no available adapters.";
					handleAdLoadFailed(AdMixer.AX_ERR_NO_ADAPTER, message);
					sendImpressionLog(null);
					
					return null;
				} else {
					// For a banner that has used up its retry limit, neither branch runs: nothing
					// fails and nothing rolls, and the view just waits.
					if(adInfo.maxRetryCountInSlot == -1 || retryCountInSlot < adInfo.maxRetryCountInSlot) {

						// Each pass's failures are logged before the dispatcher is reset and a new
						// pass is scheduled 7 s later.
						sendImpressionLog(null);
						retryCountInSlot++;
						adMixerConfigManager.resetDispatch(config);

						Message msg = handler.obtainMessage(MSG_TYPE_ROLLING);
						handler.sendMessageDelayed(msg, DEFAULT_ROLLING_INTERVAL);
					}
				}
				return null;
			}

			Logger.writeLog(Logger.LogLevel.Debug, "Selected Adapter : " + adapterName);

			JSONObject params = AdMixerManager.getInstance().getAdapterParams(config, adapterName);
			String classPath = adMixerConfigManager.getAdapterClassName(adapterName);

			try {
				// The adapter class named by the config needs a public no-argument constructor.
				loadingAdapter = (MediationAdapter) Class.forName(classPath).getConstructor().newInstance();
				loadingAdapter.initAdapter(getContext(), params, adInfo);
				loadingAdapter.setLoadOnly(loadOnly);
				
				// Filtering Adapter - Unsupported Interstitial
				if (isInterstitial() == 1) {

					// A rejected adapter is released and the loop moves on to the next name from
					// nextAdapter.
					if(loadingAdapter.canInterstitialAd() == false) {
						Logger.writeLog(Logger.LogLevel.Debug, "Can't use InterstitialAd : " + loadingAdapter);
						closeLastAdapter();
						continue;
					}
					
					if(loadOnly == true && loadingAdapter.canLoadOnly() == false) {
						closeLastAdapter();
						continue;
					}
					
					if(adInfo.interstitialAdType.equals(AdInfo.InterstitialAdType.Popup)) {
						if(loadingAdapter.canPopupAd() == false) {
							Logger.writeLog(Logger.LogLevel.Debug, "Can't use Popup Interstitial : " + loadingAdapter);
							closeLastAdapter();
							continue;							
						}								
					}
				}
				// The listener is set only after filtering, so rejected adapters never call back
				// into this view.
				loadingAdapter.setAdAdapterListener(this);

				// A synchronous refusal goes to onAdReceiveAdFailed, which calls loadModule again
				// to try the next adapter; this frame then still sets startLoadTime and returns
				// the current loadingAdapter.
				if (!loadAdapter(loadingAdapter, baseActivity)) {
					onAdReceiveAdFailed(loadingAdapter.getAdapterName(), AdMixer.AX_ERR_ADAPTER, "Adapter Load Ad Fail.");
				}
				
				startLoadTime = System.currentTimeMillis();
				return loadingAdapter;
			} catch (Throwable t) {
				t.printStackTrace();
				adMixerConfigManager.reportEvent(getContext(), AdMixer.AX_ERR_ADAPTER, "Adapter Load Fail.", 0, config, adapterName);
			}
		}
	}

	protected void startReloadTimer(long delay) {
		stopReloadTimer();
		Logger.writeLog(Logger.LogLevel.Debug, "Reload Timer Delay : " + delay);
		// A delay of 0 only cancels the pending reload and schedules nothing.
		if (delay == 0)
			return;
		Message msg = handler.obtainMessage(MSG_TYPE_RELOAD);
		handler.sendMessageDelayed(msg, delay);

	}

	protected void stopReloadTimer() {
		handler.removeMessages(MSG_TYPE_RELOAD);
	}

	// Implement Event Method
	@Override
	public void onAdReceived(String adapterName) {
		
		// Ignored when nothing is pending or the interstitial has already failed.
		if(loadingAdapter == null || isInterstitialFailed == true) return;
		try {
			// stop the adapter load timer so it wont kick in
			stopLoadTimeoutTimer();
			stopInterstitialTimer();
			
			Logger.writeLog(Logger.LogLevel.Debug, "AdReceived : " + adapterName);
			int elapsedTime = (int) (System.currentTimeMillis() - startLoadTime);
			Object config = AdMixerManager.getInstance().getAdUnit(adInfo.adunitId);
	
			// Error code 0 with a null message reports success, with the time since startLoadTime.
			AdMixerManager.getInstance().reportEvent(getContext(),
					0, null, elapsedTime, config, loadingAdapter.getAdapterName());

			currentAdapter = loadingAdapter;
			loadingAdapter = null;
			
			isResultFired = true;

			// Banners and shown interstitials log an impression with the winning adapter; a
			// loadOnly interstitial logs only the pending failures, with no success.
			if(isInterstitial() == 0 || loadOnly == false) {
				sendImpressionLog(currentAdapter);
			} else if((isInterstitial() == 1 && loadOnly == true)) {
				sendImpressionLog(null);
			}

			fireOnAdReceived(adapterName);
		} catch(Throwable t) {
		}
	}

	/**
	 * Adapters that failed since the last impression log; sendImpressionLog, startLoad and
	 * stopLoad clear it.
	 */
	ArrayList<MediationAdapter> failedAdapter = new ArrayList<MediationAdapter>();
		
	@Override
	public void onAdReceiveAdFailed(String adapterName, int code,
			String message) {
		// Failures that arrive after a success or a stop find no loading adapter and are dropped.
		if(loadingAdapter == null) {
			Logger.writeLog(Logger.LogLevel.Debug, "No Loading Adapter : " + adapterName);
			return;
		}
		
		try {
			// stop the adapter load timer so it wont kick in
			stopLoadTimeoutTimer();
			
			failedAdapter.add(loadingAdapter);

			int totalTime = (int) (System.currentTimeMillis() - startLoadTime);
			String failDetail = adapterName + "(" + message + ")";

			Logger.writeLog(Logger.LogLevel.Debug, "FailedToReceiveAd : " + failDetail);

			Object config = AdMixerManager.getInstance().getAdUnit(adInfo.adunitId);
			AdMixerManager.getInstance().recordFailure(adInfo.adunitId, failDetail);

			// Timeouts are reported as AX_ERR_TIMEOUT and every other failure as AX_ERR_NO_FILL.
			if(code == AdMixer.AX_ERR_TIMEOUT) {
				AdMixerManager.getInstance().reportEvent(getContext(), AdMixer.AX_ERR_TIMEOUT, message, totalTime, config, adapterName);
			} else {
				AdMixerManager.getInstance().reportEvent(getContext(), AdMixer.AX_ERR_NO_FILL, message, totalTime, config, adapterName);
			}

		} catch(Throwable t) {
			
		}

		// Runs even if recording threw, so the chain always moves to the next adapter.
		loadModule();
	}

	@Override
	public void onInterstitialAdClosed(String adapterName) {

		Logger.writeLog(Logger.LogLevel.Debug, "InterstitialAdClosed : " + adapterName);
	}

	@Override
	public void onInterstitialAdClick(String adapterName) {

		Logger.writeLog(Logger.LogLevel.Debug, "InterstitialAdClick : " + adapterName);
		sendClickLog();
	}
	
	@Override
	public void onInterstitialAdShown(String adapterName) {

		Logger.writeLog(Logger.LogLevel.Debug, "onInterstitialAdShown : " + adapterName);
	}
	
	@Override
	public void onLeftClicked(String adapterName) {
		
		Logger.writeLog(Logger.LogLevel.Debug, "onLeftClicked : " + adapterName);
	}

	@Override
	public void onRightClicked(String adapterName) {
		
		Logger.writeLog(Logger.LogLevel.Debug, "onRightClicked : " + adapterName);
	}
	
	// API Method
	static int applyConfigSerial = -1;
	/**
	 * Returns without sending when this is not a slot request and there is neither a failure nor a
	 * success to report.
	 */
	void sendImpressionLog(MediationAdapter currentImpAdapter) {
		
		// A slot request is the first pass of a slot (no rolling retries yet), except for a
		// loadOnly interstitial that reports a success; a banner on its first pass sends 1, and a
		// loadOnly interstitial success sends 0.
		boolean isSlotReq = (retryCountInSlot == 0) && (isInterstitial() == 0 || loadOnly == false || currentImpAdapter == null);
		
		try {
			StringBuilder sb = new StringBuilder(Constants.selectedLogUrl);
			sb.append("?media_key=" + AdMixerManager.getInstance().mediaKey);
			sb.append("&adunit_id=" + adInfo.adunitId);
			sb.append("&os=android");
			sb.append("&platform=android");
			sb.append("&sdk_ver=2.1.0");
			sb.append("&os_ver=" + Constants.getOsVersion());
			sb.append("&network=" + Constants.getNetworkType(getContext()));
			sb.append("&action_type=imp");
			sb.append("&adformat=" + getAdformat());
			sb.append("&fullscreen=" + isInterstitial());
			
			sb.append("&slot_req=" + (isSlotReq ? "1" : "0"));

			int adapterCount = 0;
			String adapterList = "";
			String dspName = null;
			
			int size = failedAdapter.size();
			
			if(size > 0) {
				for(int i=0; i<size; i++) {
					String adapterName = failedAdapter.get(i).getAdapterName();
					
					// 성공 처리 된 RTB 제외
					
					if("admixerrtb".equals(adapterName) && isSlotReq == false ) continue ;					
					if(adapterCount > 0) adapterList += ",";
					adapterList += adapterName;
					adapterCount++;
				}

				// The list is cleared once read, so each failure is reported in one log only.
				failedAdapter.clear();
			}
			
			if(!isSlotReq && adapterList.length() == 0 && currentImpAdapter == null) {
				return;
			}
	
			sb.append("&adnet_fail=" + adapterList);

			// 현재 성공할 어댑터
			
			adapterList = "";
			if(currentImpAdapter != null) {
				adapterList = currentImpAdapter.getAdapterName();				
				// For the admixerrtb adapter, dsp_name from its ad data is added when present.
				if("admixerrtb".equals(adapterList)) {
					JSONObject adObj = currentImpAdapter.getAdData();
					if(adObj != null && adObj.has("dsp_name")) {
						dspName = adObj.getString("dsp_name");
					}
				}
			}
			sb.append("&adnet_succ=" + adapterList);
			if(dspName != null) sb.append("&dsp_name=" + dspName);
			
			String adid = Constants.getAppKey();			
			if(adid != null) {
				sb.append("&adid=" + adid);
			}
			
			sb.append("&lang=" + Locale.getDefault().getLanguage());
			sb.append("&model=" + Constants.getDeviceModel());
			
			HttpCommand command = new HttpCommand(getContext(),
					sb.toString());
			// The request is retried up to 5 times by HttpCommand.
			command.setRetryCount(5);
			command.execute();
			
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Builds the same URL as the impression log but with action_type=click, slot_req always 0, an
	 * empty adnet_fail, and currentAdapter as the successful adapter.
	 */
	void sendClickLog() {

		try {
			StringBuilder sb = new StringBuilder(Constants.selectedLogUrl);
			sb.append("?media_key=" + AdMixerManager.getInstance().mediaKey);
			sb.append("&adunit_id=" + adInfo.adunitId);
			sb.append("&os=android");
			sb.append("&platform=android");
			sb.append("&sdk_ver=2.1.0");
			sb.append("&os_ver=" + Constants.getOsVersion());
			sb.append("&network=" + Constants.getNetworkType(getContext()));
			sb.append("&action_type=click");
			sb.append("&adformat=" + getAdformat());
			sb.append("&fullscreen=" + isInterstitial());
			
			sb.append("&slot_req=0");
	
			String adapterList = "";
					
			sb.append("&adnet_fail=" + adapterList);

			adapterList = "";
			String dspName = null;
			if(currentAdapter != null) {
				adapterList = currentAdapter.getAdapterName();

				if("admixerrtb".equals(adapterList)) {
					JSONObject adObj = currentAdapter.getAdData();
					if(adObj != null && adObj.has("dsp_name")) {
						dspName = adObj.getString("dsp_name");
					}
				}
			}
			sb.append("&adnet_succ=" + adapterList);

			if(dspName != null) sb.append("&dsp_name=" + dspName);
			sb.append("&lang=" + Locale.getDefault().getLanguage());
			
			String adid = Constants.getAppKey();
			if(adid != null) {
				sb.append("&adid=" + adid);
			}
			sb.append("&model=" + Constants.getDeviceModel());
			
			HttpCommand command = new HttpCommand(getContext(),
					sb.toString());
			command.setRetryCount(5);
			command.execute();
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
}
