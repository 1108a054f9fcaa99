package com.jalvibex.library.serverapi.data.network;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiNetworkInfo extends GeneralNetworkInfo {
    public String Ssid;
    public String Bssid;

    public WifiNetworkInfo(String ssid, String bssid) {
        super(NetworkStatus.Wifi);
        Ssid = ssid;
        Bssid = bssid;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        super.putFields(json);
        json.putOpt("ssid", Ssid);
        json.putOpt("bssid", Bssid);
    }
}
