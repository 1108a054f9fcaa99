package com.jalvibex.library.serverapi.data.network;

import org.json.JSONException;
import org.json.JSONObject;

public class CellularNetworkInfo extends GeneralNetworkInfo {
    public String NetworkOperatorName;
    public String MobileCountryCode;
    public String MobileNetworkCode;

    public CellularNetworkInfo(NetworkStatus type, String networkOperatorName) {
        super(type);
        NetworkOperatorName = networkOperatorName;
    }

    @Override
    protected void putFields(JSONObject json) throws JSONException {
        super.putFields(json);
        json.putOpt("operator", NetworkOperatorName);
        json.putOpt("mcc", MobileCountryCode);
        json.putOpt("mnc", MobileNetworkCode);
    }
}
