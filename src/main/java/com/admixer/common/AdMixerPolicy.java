/*
 * Keeps, for each ad unit in the downloaded config, the ordered list of ad network adapters, picks
 * the next adapter to try, and stores per-adapter counters in SharedPreferences. updateConfig must
 * run first: it parses the config, restores saved counters and normalises the portions.
 * selectAdapter then picks an adapter either by pure priority or by priority balanced against each
 * adapter's share, and updateLoadResult records how each load ended. A serial number per ad unit
 * stops an adapter from being picked twice in one round until increaseAdSerial starts a new round.
 * The static block map is shared by every instance and removes adapters from both selection and
 * the portions.
 */
package com.admixer.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.admixer.ads.AdMixer;
import com.admixer.common.util.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Class for ad network selection policy.
public class AdMixerPolicy {
    /**
     * Values of an ad unit's "portion" field; selectAdapter uses portion balancing only for
     * PRIORITY_PORTION, and any other value falls back to pure priority.
     */
    public static final int PRIORITY = 0;
    public static final int PRIORITY_PORTION = 1;


    /**
     * Only its keys are used, as the set of adapter names whose libraries are present.
     */
    HashMap<String, String> adapterMap;

    HashMap<String, AdUnitInfo> adunitMap = new HashMap<>();
    /**
     * Static, so one block list applies to every policy instance; it is created lazily by
     * setObject, keys are adapter names and the stored value is never read.
     */
    static HashMap<String, Object> blockMap = null;

    public String getVersion() {
        return "2.1.0";
    }

    public void setLogLevel(int level) {
    }

    // Initialize for ad policy.
    // Parse config json object & save it, get previous load count.
    public void updateConfig(Context context, HashMap<String, String> adapterMap, JSONObject config) {
        this.adapterMap = adapterMap;

        try {
            SharedPreferences sp = PrefStore.getPreferences(context, "AdMixerPolicy");
            String lastCollectTime = sp.getString("LastCollectTime", "");
            int lastAllCollectSerial = sp.getInt("LastAllCollectSerial", 0);

            HashMap<String, AdUnitInfo> newMap = new HashMap<>();
            JSONArray adunitList = config.getJSONArray("adunit");
            for (int i=0; i<adunitList.length(); ++i) {
                JSONObject adunit = adunitList.getJSONObject(i);

                String adunitId = adunit.getString("adunit_id");
                String adformat = adunit.getString("adformat");
                String size = adunit.getString("size");
                int width = adunit.getInt("width");
                int height = adunit.getInt("height");
                String fullscreen = adunit.getString("fullscreen");
                int timeout = adunit.getInt("fullscreen_timeout");
                int interval = adunit.getInt("interval");
                int portion = adunit.getInt("portion");

                JSONArray adnetworkList = adunit.getJSONArray("adnetworks");
                if (newMap.containsKey(adunitId) == false) {
                    AdUnitInfo newInfo = new AdUnitInfo();
                    newInfo.adunitId = adunitId;
                    newInfo.adFormat = adformat;
                    newInfo.size = size;
                    newInfo.width = width;
                    newInfo.height = height;
                    newInfo.fullscreen = fullscreen;
                    newInfo.fullscreenTimeout = timeout;
                    newInfo.interval = interval;
                    newInfo.portion = portion;
                    newInfo.adapters = new ArrayList<>();
                    newInfo.rollingCount = sp.getInt("total_rolling_count_" + adunitId, 0);
                    // The serial starts at 1 while each AdapterInfo.lastSerial starts at 0, so
                    // every adapter is eligible in the first round.
                    newInfo.serial = 1;
                    newInfo.config = adunit;

                    for (int j=0; j<adnetworkList.length(); ++j) {
                        JSONObject adnetwork = adnetworkList.getJSONObject(j);
                        String  adapterName = adnetwork.getString("name");
                        int     basePortion = adnetwork.getInt("portion");

                        AdapterInfo adapterInfo = new AdapterInfo();
                        adapterInfo.adapterName = adapterName;
                        adapterInfo.disabled = adapterMap.containsKey(adapterName) == false;
                        // An adapter whose library is absent stays in the list, with a portion of
                        // 0, so it neither gets picked nor takes a share.
                        if (adapterInfo.disabled) {
                            Logger.writeLog(Logger.LogLevel.Error, adapterName + " library is missing.");
                            basePortion = 0;
                        }

                        // This total is only provisional; recalcPortion resets it and recomputes
                        // it after blocking is applied.
                        newInfo.rollingPortionTotal += basePortion;
                        adapterInfo.rollingPortion = basePortion;
                        adapterInfo.basePortion = basePortion;
                        adapterInfo.adConfig = adnetwork;
                        adapterInfo.selectedCount = sp.getInt(adapterName + "_selected_count_" + adunitId, 0);
                        adapterInfo.loadCount = sp.getInt(adapterName + "_load_count_" + adunitId, 0);
                        adapterInfo.failCount = sp.getInt(adapterName + "_fail_count_" + adunitId, 0);
                        adapterInfo.timeoutCount = sp.getInt(adapterName + "_timeout_count_" + adunitId, 0);
                        adapterInfo.lastLoadingTime = sp.getLong(adapterName + "_last_loading_time_" + adunitId, 0);
                        adapterInfo.avrLoadingTime = sp.getLong(adapterName + "_avr_loading_time_" + adunitId, 0);

                        newInfo.adapters.add(adapterInfo);
                    }

                    newMap.put(adunitId, newInfo);
                }
            }

            // The counters are read before the clear, and only those of this config are kept.
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.commit();

            // Only the last-collect time and serial survive the clear, together with the counters
            // of the adunits and adapters named in this config.
            editor = sp.edit();
            editor.putString("LastCollectTime", lastCollectTime);
            editor.putInt("LastAllCollectSerial", lastAllCollectSerial);
            for (AdUnitInfo unit : newMap.values()) {
                editor.putInt("total_rolling_count_" + unit.adunitId, unit.rollingCount);
                for (AdapterInfo info : unit.adapters) {
                    editor.putInt(info.adapterName + "_selected_count_" + unit.adunitId, info.selectedCount);
                    editor.putInt(info.adapterName + "_load_count_" + unit.adunitId, info.loadCount);
                    editor.putInt(info.adapterName + "_fail_count_" + unit.adunitId, info.failCount);
                    editor.putInt(info.adapterName + "_timeout_count_" + unit.adunitId, info.timeoutCount);
                    editor.putLong(info.adapterName + "_last_loading_time_" + unit.adunitId, info.lastLoadingTime);
                    editor.putLong(info.adapterName + "_avr_loading_time_" + unit.adunitId, info.avrLoadingTime);
                }
            }
            editor.commit();

            adunitMap = newMap;

            // Must run after adunitMap is replaced, so the newly parsed units get normalised
            // portions.
            recalcPortion();
            if (adunitMap.isEmpty()) {
                Logger.writeLog(Logger.LogLevel.Error, "Your Ad Network list is empty!");
            }
        } catch (JSONException e) {
            // json parsing error
            Logger.writeLog(Logger.LogLevel.Error, "App Config JSON parsing error");
        }
    }


    // Adapter select algorithm by priority (PRIORITY & PRIORITY_PORTION)
    public String selectAdapter(Context context, Object adunit) {
        // The adunit argument must be an AdUnitInfo obtained from getAdunit; the cast fails on
        // anything else.
        if (((AdUnitInfo)adunit).portion == PRIORITY_PORTION) {
            return selectAdAdapterWithPriorityPortion(context, (AdUnitInfo)adunit);
        }
        else {
            return selectAdAdapterWithPriority(context, (AdUnitInfo)adunit);
        }
    }

    /**
     * Returns the first adapter in config order that is enabled, not blocked and not yet tried in
     * this round, or null. Example: with A, B and C in round 1, successive calls return A, then B,
     * then C, then null until increaseAdSerial is called.
     */
    String selectAdAdapterWithPriority(Context context, AdUnitInfo pAdUnit) {
        int i;
        AdapterInfo selectedAdapter = null;

        int adapterCount = pAdUnit.adapters.size();
        for (i=0; i<adapterCount; ++i) {
            AdapterInfo info = pAdUnit.adapters.get(i);

            boolean blocked = false;
            if (blockMap != null && blockMap.containsKey(info.adapterName)) {
                blocked = true;
            }

            if (info.disabled == false && blocked == false && info.lastSerial != pAdUnit.serial) {
                selectedAdapter = info;
                break;
            }
        }

        if (selectedAdapter != null) {
            selectedAdapter.lastSerial = pAdUnit.serial;

            writeSelectedInfo(context, pAdUnit, selectedAdapter);
            return selectedAdapter.adapterName;
        }
        else {
            return null;
        }
    }

    /**
     * Compares each adapter's measured share (selectedCount / rollingCount) with its normalised
     * target rollingPortion and takes the first eligible adapter still under its target. If every
     * eligible adapter is at or over its target, it falls back to the first such adapter with a
     * positive target. Example: targets A 0.7 and B 0.3 with 10 picks, 8 of them A: A is 0.8 and
     * over, so it is held back, and B at 0.2 is chosen; if B had been at 0.3, A would be returned.
     */
    String selectAdAdapterWithPriorityPortion(Context context, AdUnitInfo pAdUnit) {
        int i;
        AdapterInfo selectedAdapter = null;

        AdapterInfo selectedOverPortion = null;

        int adapterCount = pAdUnit.adapters.size();

        StringBuilder sb = new StringBuilder();
        for (i=0; i<adapterCount; ++i) {
            AdapterInfo info = pAdUnit.adapters.get(i);

            double portion = info.rollingPortion;
            double portionRatio = 0.0;
            // With no picks yet the ratio is 0, so the first eligible adapter with a positive
            // target wins; an enabled adapter with a zero target is never chosen, because 0 >= 0
            // and the fallback needs a portion above 0.
            if (pAdUnit.rollingCount > 0) portionRatio = 1.0 * info.selectedCount / pAdUnit.rollingCount;
            info.portionRatio = portionRatio;

            sb.append(String.format("%s : %.2f", info.adapterName, info.portionRatio) + ", ");

            // After a pick, the loop keeps going only to refresh every adapter's portionRatio for
            // the log line and for getAdnetworkInfo.
            if (selectedAdapter == null && info.lastSerial != pAdUnit.serial) {
                boolean blocked = false;
                if (blockMap != null && blockMap.containsKey(info.adapterName)) {
                    blocked = true;
                }

                if (info.disabled == false && blocked == false) {
                    if (portionRatio >= portion) {
                        if (selectedOverPortion == null && portion > 0) selectedOverPortion = info;
                    }
                    else {
                        selectedAdapter = info;
                    }
                }
            }
        }

        Logger.writeLog(Logger.LogLevel.Info, sb.toString());

        if (selectedAdapter == null && selectedOverPortion != null) {
            selectedAdapter = selectedOverPortion;
        }

        if (selectedAdapter != null) {
            selectedAdapter.lastSerial = pAdUnit.serial;

            writeSelectedInfo(context, pAdUnit, selectedAdapter);
            return selectedAdapter.adapterName;
        }
        else {
            return null;
        }
    }

    /**
     * Both counters go up together, so the ratios used in portion balancing stay consistent, and
     * they are committed immediately so they survive a restart.
     */
    void writeSelectedInfo(Context context, AdUnitInfo pAdUnit, AdapterInfo pAdapter)
    {
        ++pAdapter.selectedCount;
        ++pAdUnit.rollingCount;

        SharedPreferences sp = PrefStore.getPreferences(context, "AdMixerPolicy");
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("total_rolling_count_" + pAdUnit.adunitId, pAdUnit.rollingCount);
        editor.putInt(pAdapter.adapterName + "_selected_count_" + pAdUnit.adunitId, pAdapter.selectedCount);
        editor.commit();
    }


    // returns an adConfig object (json object) of specific adapter.
    public JSONObject getAdConfig(Object adunit, String adapterName) {
        // adapterName must be listed under this adunit, because findAdapterInfo returns null
        // otherwise.
        return findAdapterInfo(adapterName, (AdUnitInfo)adunit).adConfig;
    }

    /**
     * Linear scan that returns the first adapter with an exactly equal name, or null.
     */
    AdapterInfo findAdapterInfo(String adapterName, AdUnitInfo pAdUnit) {
        int cnt = pAdUnit.adapters.size();
        AdapterInfo selectedAdapter = null;
        for (int i=0; i<cnt; ++i) {
            AdapterInfo info = pAdUnit.adapters.get(i);
            if (info.adapterName.equals(adapterName)) {
                selectedAdapter = info;
                break;
            }
        }
        return selectedAdapter;
    }

    // set ad loading result.
    // increase loadCount, timeoutCount or failCount by errcode.
    public void updateLoadResult(Context context, int errcode, String errmsg, int loadingTime, Object adunit, String adapterName) {
        AdUnitInfo pAdUnit = (AdUnitInfo) adunit;
        AdapterInfo selectedAdapter = findAdapterInfo(adapterName, pAdUnit);
        // Results for an adapter not listed under this adunit are ignored.
        if (selectedAdapter == null) return;

        // save loading result
        switch (errcode) {
            case 0: // success
                ++selectedAdapter.loadCount;
                break;
            case AdMixer.AX_ERR_TIMEOUT: // timeout
                ++selectedAdapter.timeoutCount;
                break;
            default:
                ++selectedAdapter.failCount;
                break;
        }

        selectedAdapter.lastLoadingTime = loadingTime;

        int count = selectedAdapter.loadCount + selectedAdapter.timeoutCount + selectedAdapter.failCount;
        // Running mean that includes this load, done in integer arithmetic; count is at least 1
        // because one counter was just incremented. Example: a mean of 100 ms, a third result of
        // 400 ms, so (2*100 + 400) / 3 = 200.
        selectedAdapter.avrLoadingTime = ((count - 1) * selectedAdapter.avrLoadingTime + loadingTime) / count;

        // write the data to preference
        SharedPreferences sp = PrefStore.getPreferences(context, "AdMixerPolicy");
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(adapterName + "_load_count_" + pAdUnit.adunitId, selectedAdapter.loadCount);
        editor.putInt(adapterName + "_fail_count_" + pAdUnit.adunitId, selectedAdapter.failCount);
        editor.putInt(adapterName + "_timeout_count_" + pAdUnit.adunitId, selectedAdapter.timeoutCount);
        editor.putLong(adapterName + "_last_loading_time_" + pAdUnit.adunitId, selectedAdapter.lastLoadingTime);
        editor.putLong(adapterName + "_avr_loading_time_" + pAdUnit.adunitId, selectedAdapter.avrLoadingTime);
        editor.commit();
    }

    public Object getAdunit(String adunitId) {
        // Returns the AdUnitInfo typed as Object, which is the form selectAdapter, getAdConfig and
        // updateLoadResult expect back, or null for an unknown id.
        if (adunitMap.containsKey(adunitId) == false) return null;
        else return adunitMap.get(adunitId);
    }

    public JSONObject getAdunitConfig(String adunitId) {
        AdUnitInfo adunit = (AdUnitInfo) getAdunit(adunitId);
        if (adunit != null) {
            return adunit.config;
        }
        else {
            return null;
        }
    }

    JSONObject getAdnetworkInfo(AdapterInfo adapterInfo) throws JSONException {
        JSONObject adnetInfo = new JSONObject();
        adnetInfo.put("adapterName", adapterInfo.adapterName);
        adnetInfo.put("rollingPortion", adapterInfo.rollingPortion);
        adnetInfo.put("selectedCount", adapterInfo.selectedCount);
        adnetInfo.put("adConfig", adapterInfo.adConfig);
        // "portion" carries the measured portionRatio, last refreshed by a portion-based
        // selection, while "rollingPortion" carries the target share.
        adnetInfo.put("portion", adapterInfo.portionRatio);
        adnetInfo.put("disabled", adapterInfo.disabled);
        adnetInfo.put("loadSuccessCount", adapterInfo.loadCount);
        adnetInfo.put("loadFailCount", adapterInfo.failCount);
        adnetInfo.put("timeoutCount", adapterInfo.timeoutCount);
        adnetInfo.put("lastLoadingTime", adapterInfo.lastLoadingTime);
        adnetInfo.put("avrLoadingTime", adapterInfo.avrLoadingTime);

        boolean blocked = blockMap != null && blockMap.containsKey(adapterInfo.adapterName);
        adnetInfo.put("isBlock", blocked);

        return adnetInfo;
    }

    JSONObject getAdnetworkListJSON(AdUnitInfo pAdUnit) {
        JSONObject json = new JSONObject();
        JSONArray items = new JSONArray();

        int cnt = pAdUnit.adapters.size();
        try {
            for (int i=0; i<cnt; ++i) {
                AdapterInfo info = pAdUnit.adapters.get(i);

                JSONObject adnet = getAdnetworkInfo(info);
                items.put(adnet);
            }

            json.put("items", items);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * For an unknown ad unit the numeric properties yield 0 and the network list yields null; an
     * unknown propId also yields null.
     */
    public Object getObject(int propId, Object key) {
        switch (propId) {
            case 10001: { // network portion
                AdUnitInfo unit = adunitMap.get(key);
                if (unit == null) return 0;

                return unit.portion;
            }
            case 10002: { // network list
                AdUnitInfo unit = adunitMap.get(key);
                if (unit == null) return null;

                return getAdnetworkListJSON(unit);
            }
            case 10003: { // rolling count
                AdUnitInfo unit = adunitMap.get(key);
                if (unit == null) return 0;

                return unit.rollingCount;
            }
        }

        return null;
    }

    // To remove the ad network you want to block, recalculate the portion.
    public void setObject(int propId, Object key) {
        if (blockMap == null) {
            blockMap = new HashMap<>();
        }

        switch (propId) {
            case 20001: // block network
                blockMap.put((String)key, "1");

                recalcPortion();
                break;
            case 20002: // unblock network
                if (blockMap.containsKey(key)) {
                    blockMap.remove(key);
                }

                recalcPortion();
                break;
            default:
                break;
        }
    }

    /**
     * Sets blocked adapters to 0 and the others to their base portion, then divides by the unit's
     * total so the targets sum to 1. Example: bases 50, 30 and 20 with the 30 blocked give a total
     * of 70, so 0.714, 0 and 0.286. With a total of 0, every portion stays 0.
     */
    void recalcPortion()
    {
        Set set = adunitMap.keySet();
        for (Iterator iter = set.iterator(); iter.hasNext(); ) {
            String key = (String)iter.next();
            AdUnitInfo unit = adunitMap.get(key);

            unit.rollingPortionTotal = 0;

            int adapterCount = unit.adapters.size();
            for (int i=0; i<adapterCount; ++i) {
                AdapterInfo info = unit.adapters.get(i);

                boolean blocked = false;
                if (blockMap != null && blockMap.containsKey(info.adapterName)) {
                    blocked = true;
                }

                if (blocked) {
                    info.rollingPortion = 0;
                }
                else {
                    info.rollingPortion = info.basePortion;
                }

                unit.rollingPortionTotal += info.rollingPortion;
            }

            if (unit.rollingPortionTotal > 0) {
                for (int i=0; i<adapterCount; ++i) {
                    AdapterInfo info = unit.adapters.get(i);
                    info.rollingPortion /= unit.rollingPortionTotal;
                }
            }
            Logger.writeLog(Logger.LogLevel.Debug, "Available Adapter Count (adunitId=" + unit.adunitId + ") : " + adapterCount);
        }
    }

    /**
     * Starts a new round: no adapter's lastSerial matches the new value, so every enabled,
     * unblocked adapter is eligible again.
     */
    public void increaseAdSerial(Object adunit)
    {
        ((AdUnitInfo)adunit).serial++;
    }


    /**
     * portion holds the selection mode rather than a share; rollingCount is the number of picks
     * stored in preferences, and serial is the current round number.
     */
    class AdUnitInfo {
        public String adunitId;
        public String adFormat;
        public String size;
        public int width = 0;
        public int height = 0;
        public String fullscreen;
        public int fullscreenTimeout = 0;
        public int interval = 0;
        public int portion = 0;
        int rollingPortionTotal = 0;

        int rollingCount = 0;
        int serial = 0;

        public ArrayList<AdapterInfo> adapters;
        public JSONObject config;
    }

    /**
     * portionRatio is this adapter's measured share of picks, lastSerial is the round in which it
     * was last picked, and the load counters mirror the stored preference values.
     */
    class AdapterInfo {
        public String adapterName;

        public double basePortion;      // original portion rate value.
        public double rollingPortion;   // rolling selection portion rate value.
                                        // rolling_portion = original_portion / rollingPortionTotal
        public double portionRatio;
        public int selectedCount = 0;

        public JSONObject adConfig;
        public boolean disabled = false;

        public int loadCount = 0;
        public int failCount = 0;
        public int timeoutCount = 0;
        public long lastLoadingTime = 0;
        public long avrLoadingTime = 0;
        int lastSerial = 0;
    }

}
