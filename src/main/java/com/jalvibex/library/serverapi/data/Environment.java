package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The device, app and SDK a report or session comes from.
 */
public class Environment implements Serializable, JsonSerializable {
    public static class Memory implements Serializable {
        public long system_total;
        public long system_free;
        public long app_total;
    }

    public static class LocaleExtendedInfo implements Serializable {
        public List<String> chosen_locales;
        public String display_locale;
        public String format_locale;
    }

    public static class Platform implements Serializable {
        public String type;
        public String version;
        public String release_name;
        public long disk_free;
        public long disk_total;
        public long sd_card_free;
        public long sd_card_total;
        public List<String> supported_abis;
        public Memory mem;
        public String locale;
        public LocaleExtendedInfo locale_extended_info;
        public boolean jailbreak;
    }

    public static class AndroidSdk implements Serializable {
        public int target_sdk_version;
        public int min_sdk_version;
    }

    public static class App implements Serializable {
        public String package_id;
        public String version;
        public String build;
        public AndroidSdk androidSdk;
        public String installer;
        public boolean debuggable;
        public boolean debugger_attached;
        public Boolean debug;
        public String build_type;
        public String build_flavor;
        public String locale;
        public boolean instant;
        public Map<String, String> mdm_config;
    }

    public static class Screen implements Serializable {
        public int width;
        public int height;
        public float scale;
        public Float density;
        public int density_dpi;
        public float xdpi;
        public float ydpi;
        public String density_dpi_name;
        public float scaled_density;
    }

    public static class Hardware implements Serializable {
        public String model;
        public String manufacturer;
        public Float battery;
        public Boolean charging;
        public String network;
        public String carrier;
        public String android_id;
        public String device_id;
        public String device_id2;
        public String device_id3;
        public Screen screen;
        public String name;
        public String gpu;
    }

    public static class Sdk implements Serializable {
        public String version;
        public String build;
        public Map<String, Object> options;
    }

    public Platform platform;
    public App app;
    public Hardware hardware;
    public Sdk sdk;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }

    public static Environment fromJsonObject(JSONObject json) {
        return JsonFields.fromJson(Environment.class, json);
    }
}
