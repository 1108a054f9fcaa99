/*
 * Masks identifying fields of network info objects in place. Non-empty operator names, SSIDs and
 * BSSIDs become "<redacted>", and non-empty cellular country and network codes become fixed
 * placeholder values. Empty or null fields and null objects are left untouched.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.network.CellularNetworkInfo;
import com.jalvibex.library.serverapi.data.network.GeneralNetworkInfo;
import com.jalvibex.library.serverapi.data.network.WifiNetworkInfo;
import com.jalvibex.library.util.StringUtils;

public class NetworkRedactor {

    public static void redactCellular(CellularNetworkInfo info)
    {
        if(info == null)
            return;

        if(!StringUtils.isNullOrEmpty(info.NetworkOperatorName))
            info.NetworkOperatorName = "<redacted>";

        // The codes are replaced with fixed digit strings rather than "<redacted>".
        if(!StringUtils.isNullOrEmpty(info.MobileCountryCode))
            info.MobileCountryCode = "001";

        if(!StringUtils.isNullOrEmpty(info.MobileNetworkCode))
            info.MobileNetworkCode = "01";
    }

    /**
     * A name that is set becomes "<redacted>"; an empty or missing one stays as it is.
     */
    public static String redact(String value)
    {
        return StringUtils.isNullOrEmpty(value) ? value : "<redacted>";
    }

    public static void redactWifi(WifiNetworkInfo info)
    {
        if(info == null)
            return;

        if(!StringUtils.isNullOrEmpty(info.Ssid))
            info.Ssid = "<redacted>";

        if(!StringUtils.isNullOrEmpty(info.Bssid))
            info.Bssid = "<redacted>";
    }

    public static void redactGeneral(GeneralNetworkInfo info)
    {
        // Dispatches on the runtime subtype; null, or any other GeneralNetworkInfo subtype, is
        // left unchanged.
        if(info instanceof WifiNetworkInfo)
            redactWifi((WifiNetworkInfo) info);
        else if(info instanceof CellularNetworkInfo)
            redactCellular((CellularNetworkInfo) info);
    }

}
