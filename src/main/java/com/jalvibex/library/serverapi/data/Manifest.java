package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.JsonSerializable;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * manifest.json of a bundle: its id, its files, the user attributes, why there is no video and
 * the time span covered.
 */
public class Manifest implements JsonSerializable {
    public int version;
    public String id;
    public ArrayList<Stream> files;
    public JSONObject attrs;
    public String no_video_reason;
    public TimeStamps time;

    @Override
    public JSONObject toJsonObject() {
        return JsonFields.toJson(this);
    }
}
