package com.admixer.ads;

import android.content.Context;

import com.admixer.common.AdMixerManager;
import com.admixer.common.Logger;

import java.util.ArrayList;

public class AdMixer {

	/* 광고 호출 에러 */

	/** 초기화 등의 로직이 잘못된 경우 */
	public static final int AX_ERR_INIT = -2147483647;

	/** 광고 단위 ID 가 존재하지 않는 경우 */
	public static final int AX_ERR_ADUNIT = -2147483646;

	/** HTTP 오류 */
	public static final int AX_ERR_HTTP = -2147483645;
	
	/* Timeout 오류 */
	public static final int AX_ERR_TIMEOUT = -2147483644;

	/** 백필 조차도 수신받지 못한 경우(할당된 광고 파트너 오류)(관리자 검토요망) */
	public static final int AX_ERR_NO_ADAPTER = -2147483643;

	/** 지정된 광고 어댑터에서 오류 발생*/
	public static final int AX_ERR_ADAPTER = -2147483642;

	/** 관리자가 해당 앱/광고 단위에 대해 설정한 값에 오류가 있음 */
	public static final int AX_ERR_CONFIG_FAIL = -2147483641;

	/** 광고 서버에는 접근하였으나 전달받은 광고가 없었던 경우 */
	public static final int AX_ERR_NO_FILL = -2147483640;


	/* 광고 파트너 ID */

	/** AdMixer 자체 파트너(Direct, RTB 등) */
	public static final String ADAPTER_ADMIXER = "admixerrtb";

	/** AdMixer House 광고를 노출할 때 **/
	public static final String ADAPTER_ADMIXER_HOUSE = "admixer";

	/** AdMob 을 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_ADMOB = "admob";

	/** AdFit 을 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_ADFIT = "adfit";

	/** Facebook 이 광고 파트너인 경우 */
	public static final String ADAPTER_FACEBOOK = "facebook";

	/** Cauly 이 광고 파트너인 경우 */
	public static final String ADAPTER_CAULY = "cauly";

	/** 다윈824 를 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_DAWIN_CLICK = "tad";

	/** 인천공항 공동매입(MAN)을 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_MAN = "man";

	/** TNK 를 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_TNK = "tnk";

	/** MoPub 을 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_MOPUB = "mopub";

	/** Smaato 를 광고 파트너로 등록한 경우 */
	public static final String ADAPTER_SMAATO = "smaato";



	/* 어댑터 부가 정보 */

	/** 모든 광고에 COPPA(Children's Online Privacy Protection Act) 규정 적용 (13살 미만) */
	public static final int AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

	/** 모든 광고에 COPPA(Children's Online Privacy Protection Act) 규정 미적용 (13살 이상) */
	public static final int AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0;



	/**
	 * A null mediaKey or adunits list throws NullPointerException; only empty values are logged
	 * and ignored.
	 */
	public static void init(Context context, String mediaKey, ArrayList<String> adunits) {

		// mediaKey empty check
		if (mediaKey.isEmpty()) {
			Logger.writeLog(Logger.LogLevel.Error, "mediaKey item is Empty");
			return;
		}

		// adunits empty check
		if (adunits.isEmpty()) {
			Logger.writeLog(Logger.LogLevel.Error, "adunits item is Empty");
			return;
		}

		// check adunits Integer value
		AdMixerManager manager = AdMixerManager.getInstance();
		// Validation and registration share one loop, so IDs before a bad entry stay registered
		// even though the method returns early and never initializes.
		try {
			for (int index = 0, size = adunits.size(); index < size; index++) {
				String adunit = adunits.get(index);
				// The parsed value is discarded; the call only rejects any ID that is not a
				// decimal int, such as "12a" or one too large for an int.
				Integer.parseInt(adunit);
				// Duplicates are skipped, so calling init again with overlapping lists adds each
				// ID only once.
				if (!manager.adunitIds.contains(adunit)) {
					manager.adunitIds.add(adunit);
				}
			}
		} catch (Exception e) {
			Logger.writeLog(Logger.LogLevel.Error, "adunit ID in adunits accept only number");
			return;
		}

		// Runs only after both lists pass the checks; an empty key, an empty list or any
		// non-numeric ID logs an error and returns without initializing.
		manager.initWithMediaKey(context, mediaKey);
	}

	/**
	 * The built-in "admixerrtb" and "admixer" identifiers are silently ignored, so they cannot be
	 * replaced by a custom adapter class.
	 */
	public static void registerAdapter(String identifier, String className) {
		// AdMixer 자체 어댑터인 경우에는 등록 불가
		if (identifier.equals(ADAPTER_ADMIXER))
			return;

		if (identifier.equals(ADAPTER_ADMIXER_HOUSE)) {
			return;
		}

		AdMixerManager.getInstance().registerAdapter(identifier, className);
	}

	/**
	 * Only 0 or 1 is stored; any other value leaves the previous setting unchanged without an
	 * error.
	 */
	public static void setTagForChildDirectedTreatment(int value) {
		// 13살 미만인지 여부 설정
		if (value == AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
				|| value == AX_TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE) {
			AdMixerManager.getInstance().tagForChildDirectedTreatment = value;
		}
	}

	public static int getTagForChildDirectedTreatment() {
		return AdMixerManager.getInstance().tagForChildDirectedTreatment;
	}




}
