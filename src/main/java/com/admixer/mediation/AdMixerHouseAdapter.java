package com.admixer.mediation;

import org.json.JSONObject;

/**
 * The house network ("admixer"): AdMixerAdapter's flow with its ad from the house ad server.
 */
public class AdMixerHouseAdapter extends AdMixerAdapter {

	@Override
	public String getAdapterName() {
		return "admixer";
	}

	@Override
	JSONObject getCommonAdInfo() {
		JSONObject json = super.getCommonAdInfo();
		try {
			// This is the flag AdController.create reads to choose the house ad controller.
			json.put("house", true);
		} catch (Exception e) { }
		return json;
	}
}
