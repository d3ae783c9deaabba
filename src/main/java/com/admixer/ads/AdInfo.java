package com.admixer.ads;

/**
 * The settings of one ad slot. The app sets the public fields.
 */
public class AdInfo {

	/**
	 * Popup adds a bar of buttons under the ad. Basic has a single close button.
	 */
	public enum InterstitialAdType {
		Basic,
		Popup
	}

	/** Popup interstitial options; colours are "#RRGGBB". */
	public static class PopupAdOption {
		public boolean isDisableBackKey;
		public boolean isUseRightButton;
		public String leftButtonText;
		public String leftButtonColor;
		public String rightButtonText;
		public String rightButtonColor;
		public String buttonFrameColor;
	}

	public String adunitId;
	public InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
	/**
	 * Null means default popup settings.
	 */
	public PopupAdOption popupAdOption = null;
	public boolean isUseBackgroundAlpha;
	/** Rounds of all networks an interstitial slot may retry; -1 is no limit. */
	public int maxRetryCountInSlot = -1;
	/** Interstitial timeout in seconds; 0 takes the ad unit's fullscreen_timeout. */
	public int interstitialTimeout = 0;

	public AdInfo(String adunitId) {
		this.adunitId = adunitId;
	}

	public InterstitialAdType getInterstitialAdType() {
		return interstitialAdType;
	}

	/** In milliseconds. */
	public long getInterstitialTimeout() {
		// Multiplies as long, so 5 gives 5000. 0 stays 0, which means the ad unit's value is used.
		return interstitialTimeout * 1000L;
	}
}
