/*
 * Plays AdMixer's own banner and interstitial ads inside the mediation layer. loadAd or
 * loadInterstitialAd stores the activity, the parent view and the format flag, then runs a
 * ConfigCommand. When that command completes, onCommandCompleted builds either an AXAdView banner
 * or an AXAdInterstitial. All later calls to that object go through sendCommand, which uses
 * reflection to invoke its sendCommand(int, Object, Object) method with a CMD_ code. This adapter
 * is registered as the object's listener, and the two public handlers react to the EVT_ event
 * names. The hasAd flag links the interstitial receive event to show(), and closeAdapter stops
 * whichever object exists and drops a pending command.
 */
package com.admixer.mediation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.admixer.ads.AdInfo;
import com.admixer.ads.AdMixer;
import com.admixer.ads.AdInfo.InterstitialAdType;
import com.admixer.common.AdMixerManager;
import com.admixer.common.Logger;
import com.admixer.common.ServerConfigLoader;
import com.admixer.common.Logger.LogLevel;
import com.admixer.common.command.Command;
import com.admixer.common.command.ConfigCommand;
import com.admixer.core.AXAdInterstitial;
import com.admixer.core.AXAdView;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * <p>
 * 에드믹서 광고 재생을 담당합니다.
 * </p>
 */
public class AdMixerAdapter extends BaseAdAdapter implements Command.OnCommandCompletedListener {

	/**
	 * Command codes passed as the first argument of the ad object's sendCommand method through
	 * reflection.
	 */
	static final int CMD_SET_LISTENER = 1;
	static final int CMD_SET_PARENT_RECT = 2;
	static final int CMD_SET_LOAD_AD = 3;
	static final int CMD_STOP = 4;
	static final int CMD_DISPLAY_AD = 5;
	static final int CMD_GET_AD_DATA = 6;
	
	
	
	/**
	 * Event names are matched with equals in the two handler methods; the banner handler only
	 * reacts to received, failed and clicked, while the interstitial handler also covers
	 * displayed, closed and the two popup buttons.
	 */
	static final String EVT_AD_RECEIVED = "onReceivedAd";
	static final String EVT_AD_RECEIVE_FAILED = "onFailedToReceiveAd";
	static final String EVT_AD_CLOSED = "onClosedAd";   
	static final String EVT_AD_DISPLAYED = "onDisplayedAd"; 
	static final String EVT_AD_CLICKED = "onClickedAd";   
	static final String EVT_AD_LEFT_BUTTON_CLICKED = "onLeftButtonClicked"; 
	static final String EVT_AD_RIGHT_BUTTON_CLICKED = "onRightButtonClicked";
	
	
	/**
	 * Stored by the load methods so that the create methods, which run later from
	 * onCommandCompleted, can use them.
	 */
	Activity baseActivity;
	RelativeLayout parentAdView;
	/**
	 * Pending config command; onCommandCompleted acts only on the instance held here, so nulling
	 * it in closeAdapter makes a later completion do nothing.
	 */
	ConfigCommand adIdCommand;
	
	/**
	 * The banner view and the interstitial object; they are kept as View and Object, so every call
	 * goes through reflection. When both are set, sendCommand targets adView.
	 */
	View adView;
	Object interstitial;
	
	// 인터스티셜 광고 받기 상태
	boolean hasAd = false;
	
	@Override
	public String getAdapterName() {
		return "admixerrtb";
	}

	@Override
	public void initAdapter(Context context, JSONObject customParams,
			AdInfo info) {
		super.initAdapter(context, customParams, info);
	}

	/**
	 * The method is looked up on the runtime class of the target, and any failure, including a
	 * missing method, is printed. In that case null is returned, which is also the result when
	 * neither object exists.
	 */
	Object sendCommand(int what, Object param1, Object param2)
	{
		Object ret = null;
		if( adView != null) {
			try {
				
				/* Reflection을 이용한 동적 호출 부분 */
				Method method = adView.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
				ret = method.invoke(adView, what, param1, param2);
			} catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else if( interstitial != null) {
			try {
				
				Method method = interstitial.getClass().getMethod("sendCommand", int.class, Object.class, Object.class);
				ret = method.invoke(interstitial, what, param1, param2);
			}catch(Throwable e) {
				e.printStackTrace();
			}
		}
		
		return ret;
	}

	@Override
	public JSONObject getAdData()
	{
		// Both branches send the same command, and sendCommand picks the target; with no ad object
		// the result is null.
		JSONObject ret = null;
		if( adView != null ) {
			ret = (JSONObject)sendCommand(CMD_GET_AD_DATA, null, null);
		} else if( interstitial != null ) {
			ret = (JSONObject)sendCommand(CMD_GET_AD_DATA, null, null);
		}
		return ret;
	}
	
	@Override
	public boolean loadAd(Activity activity, RelativeLayout parentView) {
		Logger.writeLog(LogLevel.Debug, "[Admixer] start banner");
		
		// Without an ad unit id nothing is requested and the caller gets false.
		if(adInfo.adunitId == null)
			return false;

		// onCommandCompleted reads this flag: 0 builds a banner, any other value builds an
		// interstitial.
		this.isInterstitial = 0;
		this.adformat = "banner";
		this.baseActivity = activity;
		this.parentAdView = parentView;
		
		adIdCommand = new ConfigCommand(activity, null, false, 0);
		
		// set event listener
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
		
		// True only means the request started; the ad outcome arrives later through
		// fireOnAdReceived or fireOnAdReceiveAdFailed.
		return true;
	}

	/* 인터스티셜 광고 받을 때 쓰는 메소드 */
	@Override
	public boolean loadInterstitialAd(Activity activity, RelativeLayout parentView) {
		Logger.writeLog(LogLevel.Debug, "[Admixer] start interstitial");
		
		if(adInfo.adunitId == null)
			return false;
		
		this.isInterstitial = 1;
		this.adformat = "banner";
		this.baseActivity = activity;
		this.parentAdView = parentView;

		adIdCommand = new ConfigCommand(activity, null, false, 0);
		
		// set event listener
		adIdCommand.setOnCommandResult(this);
		adIdCommand.execute();
		
		return true;
	}

	@Override
	public void closeAdapter() {
		super.closeAdapter();

		// 광고 받는 부분의 adView닫는 부분
		
		Logger.writeLog(LogLevel.Debug, "[Admixer] close Adapter");
		if (adView != null) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] stop banner");

			// CMD_STOP is sent before the field is nulled because sendCommand needs the reference.
			// Nulling adView first also means the next stop goes to the interstitial and not to
			// the banner again.
			sendCommand(CMD_STOP, null, null);
			adView = null;
		}

		// 인터스티셜 광고 받는 부분의 interstitial닫는 부분
		if( interstitial != null ) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] stop interstitial");
			sendCommand(CMD_STOP, null, null);
			interstitial = null;
		}
		
		// Dropping the reference makes onCommandCompleted ignore this command even if it still
		// completes.
		if(adIdCommand != null) {
			adIdCommand.cancel();
			adIdCommand = null;
		}
	}

	/**
	 * Builds the request JSON shared by both formats. Any exception is swallowed, so a partly
	 * filled object can be returned. org.json drops a key whose value is null, so ad_data is
	 * omitted when getAdData returns null.
	 */
	JSONObject getCommonAdInfo()
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("media_key", AdMixerManager.getInstance().mediaKey );
			json.put("adunit_id", adInfo.adunitId);
			json.put("width", AdMixerManager.getInstance().getAdWidth(adInfo.adunitId));
			json.put("height", AdMixerManager.getInstance().getAdHeight(adInfo.adunitId));
			// The log level is sent as its enum ordinal.
			json.put("log_level", Logger.getLogLevel().ordinal());
			json.put("ad_data", getAdData());
		} catch (Exception e) { }
		
		return json;
	}

	boolean createAdView()
	{
		// adView is assigned before getCommonAdInfo runs, so the ad_data query is already sent to
		// this new view.
		adView = new AXAdView(baseActivity.getApplicationContext());
		
		if(adView == null)
			return false;
		
		JSONObject obj = getCommonAdInfo();
		
		// create a banner and add to parent.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner stays hidden until EVT_AD_RECEIVED makes it visible in
		// handleAdmixerBannerEvent.
		adView.setVisibility(View.GONE);
		
		Rect parentRect = new Rect(); // 광고 뷰로 넘기는 부모 뷰 영역 좌표
		// The rect is taken from the parent of parentAdView, so parentAdView must already be
		// attached to a View parent.
		View parent = (View)parentAdView.getParent();
		parent.getGlobalVisibleRect(parentRect);
		
		sendCommand(CMD_SET_PARENT_RECT, parentRect, null);
		
		parentAdView.addView(adView, layoutParams);
		
		// request
		// set event listener
		sendCommand(CMD_SET_LISTENER, this, null);
		sendCommand(CMD_SET_LOAD_AD, obj, null);
		
		return true;
	}

	boolean createInterstitialAdView()
	{
		interstitial = new AXAdInterstitial();
		if(interstitial == null)
			return false;

		JSONObject obj = getCommonAdInfo();
		JSONObject popupOption = new JSONObject();
		// Popup options are only added for the Popup type with a non-null option object, and each
		// optional string or colour is only added when it is set.
		if(adInfo.getInterstitialAdType().equals(InterstitialAdType.Popup) && adInfo.popupAdOption != null) {
			//새창 광고일때 네트워크에 팝업 옵션을 설정한다.
			try {
				popupOption.put("disable_backKey", adInfo.popupAdOption.isDisableBackKey);
				popupOption.put("use_right_button", adInfo.popupAdOption.isUseRightButton);
				if(adInfo.popupAdOption.leftButtonText != null)
					popupOption.put("left_button_text", adInfo.popupAdOption.leftButtonText);
				if(adInfo.popupAdOption.leftButtonColor != null)
					popupOption.put("left_button_color", adInfo.popupAdOption.leftButtonColor);
				if(adInfo.popupAdOption.rightButtonText != null)
					popupOption.put("right_button_text", adInfo.popupAdOption.rightButtonText);
				if(adInfo.popupAdOption.rightButtonColor != null)
					popupOption.put("right_button_color", adInfo.popupAdOption.rightButtonColor);
				if(adInfo.popupAdOption.buttonFrameColor != null)
					popupOption.put("button_frame_color", adInfo.popupAdOption.buttonFrameColor);
				obj.put("popup_option", popupOption);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		try {
			obj.put("close_delay", ServerConfigLoader.getInstance().closeDelayMs); //인터스티셜 광고 자동 닫기 시간 설정
			obj.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal()); //인터스티셜 광고 타입 설정
			obj.put("use_background_alpha", adInfo.isUseBackgroundAlpha); //background 알파값 적용 여부 
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// request
		// set event listener
		sendCommand(CMD_SET_LISTENER, this, null);
		// Unlike the banner, the interstitial load passes the activity as the first parameter and
		// the JSON as the second.
		sendCommand(CMD_SET_LOAD_AD, baseActivity, obj);
		
		return true;
	}
	
	@Override
	public View getView() {
		return adView;
	}

	@Override
	public boolean isSupportInterstitialClose() {
		return true;
	}	
	
	@Override
	public boolean canLoadOnly()
	{
		return true;
	}
	
	@Override
	public boolean canPopupAd()
	{
		return true;
	}
	
	@Override
	public boolean show() { // 받은 광고를 보여주는 부분
		try {
			
			Logger.writeLog(LogLevel.Debug, "[Admixer] show interstitial called");
			// A received ad can be shown once: hasAd is cleared before display, so a second call
			// returns false until the next EVT_AD_RECEIVED.
			if( !hasAd ) {
				Logger.writeLog(LogLevel.Debug, "[Admixer] has no ad");
				return false;
			}
			
			hasAd = false; // 수신 한번 받으면 false로 처리하도록(받기한번이라)
			Object ret =sendCommand(CMD_DISPLAY_AD, null, null);
			// If sendCommand returned null, this cast throws, and the catch below turns that into
			// false.
			return (boolean)ret;
			
		}catch(Throwable e) {
			e.printStackTrace();
		}
		return false;
	}

	public void handleAdmixerBannerEvent(Object sender, String eventName, Integer intParam, Object objParam)
	{
		Logger.writeLog(LogLevel.Debug, "[Admixer] handleAdmixerBannerEvent - , Event : " + eventName + ", intParam : " + intParam + ", objParam : "+objParam);
		if (eventName.equals(EVT_AD_RECEIVED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] received banner");
			
			// Undoes the GONE set in createAdView.
			adView.setVisibility(View.VISIBLE);
			fireOnAdReceived();
		} else if (eventName.equals(EVT_AD_RECEIVE_FAILED)) {
			int errorCode = intParam;
			String error = (String)objParam;
			Logger.writeLog(LogLevel.Debug, "[Admixer] banner error : " + error + "(" + errorCode + ")");
			// Both failure handlers report the fixed code AX_ERR_ADAPTER upstream; the network's own
			// error code is only written to the log.
			fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, error);
		} else if( eventName.equals(EVT_AD_CLICKED)) {
			// Banner clicks are only logged; no event is passed upstream.
			Logger.writeLog(LogLevel.Debug, "[Admixer] banner clicked");
		}
	}
	
	public void handleAdmixerInterstitialEvent(Object sender, String eventName, Integer intParam, Object objParam)
	{
		Logger.writeLog(LogLevel.Debug, "[Admixer] handleAdmixerInterstitialEvent - , Event : " + eventName + ", intParam : " + intParam + ", objParam : "+objParam);
		if (eventName.equals(EVT_AD_RECEIVED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] received interstitial");
			// hasAd is set before show() runs, because show() requires it. Without loadOnly the ad
			// is displayed at once, which clears the flag again; with loadOnly the caller decides
			// when to call show().
			hasAd = true;
			fireOnAdReceived();
			if (!this.loadOnly) {
				show();
			}
		} else if (eventName.equals(EVT_AD_RECEIVE_FAILED)) {
			int errorCode = intParam;
			String error = (String)objParam;
			Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial error : " + error  + "(" + errorCode + ")");
			fireOnAdReceiveAdFailed(AdMixer.AX_ERR_ADAPTER, error);
		} else if( eventName.equals(EVT_AD_DISPLAYED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial displayed");
			fireOnInterstitialAdShown();
		} else if( eventName.equals(EVT_AD_CLICKED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial clicked");
			fireOnInterstitialAdClick();
		} else if( eventName.equals(EVT_AD_CLOSED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial closed");
			fireOnInterstitialAdClosed();
		} else if( eventName.equals(EVT_AD_LEFT_BUTTON_CLICKED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial Left Button clicked");
			fireOnLeftClicked();
		} else if( eventName.equals(EVT_AD_RIGHT_BUTTON_CLICKED)) {
			Logger.writeLog(LogLevel.Debug, "[Admixer] interstitial Right Button clicked");
			fireOnRightClicked();
		}
		
	}
	
	// Event on command completed.
	@Override
	public void onCommandCompleted(Command command) {
		if (command == adIdCommand)
		{
			// The error code is only logged; the ad object is built whatever the command result
			// was.
			Logger.writeLog(LogLevel.Verbose, "[Admixer] GetAdId result : " + command.getErrorCode());

			// Clearing the field first stops closeAdapter from cancelling a command that has
			// already completed.
			this.adIdCommand = null;

			if (isInterstitial == 0) {
				createAdView();
			} else {
				createInterstitialAdView();
			}

		}
	}
}
