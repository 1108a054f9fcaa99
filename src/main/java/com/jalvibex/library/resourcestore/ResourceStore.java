package com.jalvibex.library.resourcestore;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.SignatureSet;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The SDK's persistent state (ids, session, pending reports, crash markers, feedback state,
 * capture state), kept in its own SharedPreferences file.
 */
public class ResourceStore {
    private static final String NAME = "jalvibex";
    private static final String KEY_PREFERENCES_VERSION = "jalvibex:preferencesVersion";
    private static final String KEY_PREFERENCES_NAME = "jalvibex:preferencesName";
    private static final String KEY_MIGRATION_PENDING = "jalvibex:migrationPending";

    private static final String DEVICE_ID = "deviceId";
    private static final String DEVICE_ID2 = "deviceId2";
    private static final String DEVICE_ID3 = "deviceId3";
    private static final String DEVICE_IDENTITY = "deviceIdentity";
    private static final String NAME_KEY = "name";
    private static final String ATTRIBUTES = "attributes";
    private static final String UPLOADED_SESSIONS = "uploadedSessions";
    private static final String SESSION = "session";
    private static final String STORED_APP_TOKEN = "storedAppToken";
    private static final String BUNDLE_GENERATION = "bundleGeneration";
    private static final String LAST_VERSION = "lastVersion";
    private static final String STATUS_CODE = "statusCode";
    private static final String REPORT_COUNTER = "reportCounter";
    private static final String STOPPED = "stopped";
    private static final String LAUNCH_STOPPED = "launchStopped";
    private static final String CRASHED = "crashed";
    private static final String APP_LAUNCH_CRASH = "appLaunchCrash";
    private static final String CRASH_SESSION_TIMESTAMP = "crashSessionTimestamp";
    private static final String CRASH_TIME = "crashTime";
    private static final String CRASH_GENERATION = "crashGeneration";
    private static final String BACKGROUND_TIMESTAMP = "backgroundTimestamp";
    private static final String SESSION_ACTIVE = "sessionActive";
    private static final String RESET_VIDEO_CAPTURE_PERMISSION = "resetVideoCapturePermission";
    private static final String INCONSISTENT = "inconsistent";
    private static final String RESTART_REQUIRED = "restartRequired";
    private static final String SINGLE_FRAME = "singleFrame";
    private static final String START_TIMESTAMP = "startTimestamp";
    private static final String END_TIMESTAMP = "endTimestamp";
    private static final String FRAGMENT_INDEX = "fragmentIndex";
    private static final String REQUESTS = "requests";
    private static final String CRASH_SIGNATURES = "crashSignatures";
    private static final String USER_ID = "userId";
    private static final String INITIAL_MESSAGES = "initialMessages";
    private static final String READ_MESSAGE_IDS = "readMessageIds";
    private static final String AUTHORIZED = "authorized";
    private static final String LAST_POLL_TIME = "lastPollTime";
    private static final String COPYING_FRAGMENTS = "copyingFragments";
    private static final String VIDEO_CONSENT_GIVEN = "videoConsentGiven";
    private static final String OWNER_PID = "ownerPid";
    private static final String ROTATION = "rotation";
    private static final String SEQUENCE_NUMBER = "sequenceNumber";
    private static final String HAS_LAST_FRAME = "hasLastFrame";
    private static final String COMPOSITE_VIDEO_INFO = "compositeVideoInfo";

    /**
     * The keys that are moved when the store changes its preferences file.
     */
    public static final Iterable<String> MIGRATABLE_KEYS = Arrays.asList(
            DEVICE_ID, DEVICE_ID2, DEVICE_ID3, DEVICE_IDENTITY, NAME_KEY, ATTRIBUTES, UPLOADED_SESSIONS, SESSION,
            STORED_APP_TOKEN, BUNDLE_GENERATION, LAST_VERSION, STATUS_CODE, REPORT_COUNTER, STOPPED, LAUNCH_STOPPED,
            CRASHED, APP_LAUNCH_CRASH, CRASH_SESSION_TIMESTAMP, CRASH_TIME, CRASH_GENERATION, BACKGROUND_TIMESTAMP,
            SESSION_ACTIVE, RESET_VIDEO_CAPTURE_PERMISSION, INCONSISTENT, RESTART_REQUIRED, SINGLE_FRAME,
            START_TIMESTAMP, END_TIMESTAMP, FRAGMENT_INDEX, REQUESTS, CRASH_SIGNATURES, USER_ID, INITIAL_MESSAGES,
            READ_MESSAGE_IDS, AUTHORIZED, LAST_POLL_TIME, COPYING_FRAGMENTS, VIDEO_CONSENT_GIVEN, OWNER_PID,
            ROTATION, SEQUENCE_NUMBER, HAS_LAST_FRAME, COMPOSITE_VIDEO_INFO);

    private final SharedPreferences preferences;
    private final String preferencesName;

    protected ResourceStore(Context context) {
        this(context, NAME);
    }

    protected ResourceStore(Context context, String name) {
        this.preferencesName = name;
        this.preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static ResourceStore create(Context context) {
        return new ResourceStore(context);
    }

    /**
     * Name of the app's default SharedPreferences file.
     */
    public static String getDefaultPreferencesName(Context context) {
        return context.getPackageName() + "_preferences";
    }

    //region Generic access

    protected Map<String, ?> getAll() {
        return preferences.getAll();
    }

    protected <T> void put(String key, T value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, value.toString());
        }
        editor.apply();
    }

    protected void remove(String... keys) {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.apply();
    }

    protected void removeAll() {
        preferences.edit().clear().apply();
    }

    private String getString(String key) {
        return preferences.getString(key, null);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    private int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    private long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    private JSONObject getJsonObject(String key) {
        String json = getString(key);
        if (json == null) {
            return null;
        }
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private ArrayList<String> getStringList(String key) {
        String json = getString(key);
        if (json == null) {
            return null;
        }
        try {
            return JsonUtils.toStringList(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private void putStringList(String key, List<String> values) {
        put(key, values == null ? null : new JSONArray(values).toString());
    }

    //endregion

    //region Store maintenance

    /**
     * Removes the SDK's data and keeps the bookkeeping of the file itself.
     */
    public void clean() {
        SharedPreferences.Editor editor = preferences.edit();
        for (String key : preferences.getAll().keySet()) {
            if (!key.startsWith("jalvibex:")) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    /**
     * Forgets the session state: the stored session and the report counter.
     */
    public void clear() {
        remove(SESSION, REPORT_COUNTER);
    }

    public boolean isMigrated() {
        return preferences.contains(KEY_PREFERENCES_VERSION);
    }

    public boolean isMigrationPending() {
        return getBoolean(KEY_MIGRATION_PENDING, false);
    }

    public boolean isMigrationRequired() {
        return !isMigrated();
    }

    /**
     * The name recorded in the file, or "" when none was recorded.
     */
    public String getPreferencesName() {
        String name = preferences.getString(KEY_PREFERENCES_NAME, null);
        return name != null ? name : "";
    }

    //endregion

    //region Identity

    public String getDeviceId() {
        return getString(DEVICE_ID);
    }

    public void setDeviceId(String deviceId) {
        put(DEVICE_ID, deviceId);
    }

    public String getDeviceId2() {
        return getString(DEVICE_ID2);
    }

    public void setInstallId(String installId) {
        put(DEVICE_ID2, installId);
    }

    public String getDeviceId3() {
        return getString(DEVICE_ID3);
    }

    public void setHardwareId(String hardwareId) {
        put(DEVICE_ID3, hardwareId);
    }

    public DeviceIdentity getDeviceIdentity() {
        return DeviceIdentity.fromJsonObject(getJsonObject(DEVICE_IDENTITY));
    }

    public void setDeviceIdentity(DeviceIdentity identity) {
        put(DEVICE_IDENTITY, identity == null ? null : identity.toJsonObject().toString());
    }

    public String getName() {
        return getString(NAME_KEY);
    }

    public void setName(String name) {
        put(NAME_KEY, name);
    }

    public JSONObject getAttributes() {
        JSONObject attributes = getJsonObject(ATTRIBUTES);
        return attributes != null ? attributes : new JSONObject();
    }

    public void saveAttributes(JSONObject attributes) {
        put(ATTRIBUTES, attributes == null ? null : attributes.toString());
    }

    //endregion

    //region Session

    public List<String> getUploadedSessions() {
        ArrayList<String> sessions = getStringList(UPLOADED_SESSIONS);
        return sessions != null ? sessions : new ArrayList<String>();
    }

    public void setUploadedSessions(List<String> sessions) {
        putStringList(UPLOADED_SESSIONS, sessions);
    }

    public CreateSessionResponse getSession() {
        JSONObject json = getJsonObject(SESSION);
        return json == null ? null : CreateSessionResponse.fromJsonObject(json);
    }

    public CreateSessionResponse getSessionResponse() {
        return getSession();
    }

    public CreateSessionResponse getCreateSessionResponse() {
        return getSession();
    }

    public void setSession(CreateSessionResponse response) {
        put(SESSION, response == null ? null : response.toJsonObject().toString());
    }

    public void setSessionResponse(CreateSessionResponse response) {
        setSession(response);
    }

    public void setCreateSessionResponse(CreateSessionResponse response) {
        setSession(response);
    }

    public String getStoredAppToken() {
        return getString(STORED_APP_TOKEN);
    }

    public void setStoredAppToken(String appToken) {
        put(STORED_APP_TOKEN, appToken);
    }

    public int getBundleGeneration() {
        return getInt(BUNDLE_GENERATION, 0);
    }

    public void setBundleGeneration(int generation) {
        put(BUNDLE_GENERATION, generation);
    }

    public int getGeneration() {
        return getBundleGeneration();
    }

    public void setGeneration(int generation) {
        setBundleGeneration(generation);
    }

    /**
     * The SDK version that last ran with this store.
     */
    public String getLastVersion() {
        return getString(LAST_VERSION);
    }

    public String getSdkVersion() {
        return getLastVersion();
    }

    public void setLastVersion(String version) {
        put(LAST_VERSION, version);
    }

    /**
     * A status the server gave for this SDK (99098: the SDK version is no longer supported).
     */
    public void setStatusCode(int statusCode) {
        put(STATUS_CODE, statusCode);
    }

    public int getFormatVersion() {
        return getInt(STATUS_CODE, 0);
    }

    public void setReportCounter(int counter) {
        put(REPORT_COUNTER, counter);
    }

    public void setStopped(boolean stopped) {
        put(STOPPED, stopped);
    }

    public void setLaunchStopped(boolean stopped) {
        put(LAUNCH_STOPPED, stopped);
    }

    /**
     * Open while the SDK has not been stopped.
     */
    public boolean isOpen() {
        return !getBoolean(STOPPED, false);
    }

    public Long getBackgroundTimestamp() {
        return preferences.contains(BACKGROUND_TIMESTAMP) ? getLong(BACKGROUND_TIMESTAMP, 0L) : null;
    }

    public void setBackgroundTimestamp(long timestamp) {
        put(BACKGROUND_TIMESTAMP, timestamp);
    }

    public void clearBackgroundTimestamp() {
        remove(BACKGROUND_TIMESTAMP);
    }

    public boolean isSessionActive(boolean defaultValue) {
        return getBoolean(SESSION_ACTIVE, defaultValue);
    }

    public void setSessionActive(boolean active) {
        put(SESSION_ACTIVE, active);
    }

    public void setResetVideoCapturePermission(boolean reset) {
        put(RESET_VIDEO_CAPTURE_PERMISSION, reset);
    }

    public boolean isInconsistent() {
        return getBoolean(INCONSISTENT, false);
    }

    public boolean isRestartRequired() {
        return getBoolean(RESTART_REQUIRED, false);
    }

    //endregion

    //region Crashes

    public boolean wasCrashed() {
        return getBoolean(CRASHED, false);
    }

    public void setCrashed(boolean crashed) {
        put(CRASHED, crashed);
    }

    public boolean isAppLaunchCrash() {
        return getBoolean(APP_LAUNCH_CRASH, false);
    }

    public void setAppLaunchCrash(boolean appLaunchCrash) {
        put(APP_LAUNCH_CRASH, appLaunchCrash);
    }

    public void setCrashSessionTimestamp(long timestamp) {
        put(CRASH_SESSION_TIMESTAMP, timestamp);
    }

    public void setCrashTime(long time) {
        put(CRASH_TIME, time);
    }

    public void setCrashGeneration(int generation) {
        put(CRASH_GENERATION, generation);
    }

    public SignatureSet loadCrashSignatures() {
        return SignatureSet.fromJson(getString(CRASH_SIGNATURES));
    }

    public void saveCrashSignatures(SignatureSet signatures) {
        put(CRASH_SIGNATURES, signatures == null ? null : signatures.toJsonObject().toString());
    }

    //endregion

    //region Reports

    public ArrayList<IssueReportingRequest> loadRequests() {
        String json = getString(REQUESTS);
        if (json == null) {
            return new ArrayList<>();
        }
        ArrayList<IssueReportingRequest> requests = JsonUtils.parseList(json, IssueReportingRequest.FROM_JSON_CREATOR);
        return requests != null ? requests : new ArrayList<IssueReportingRequest>();
    }

    public void saveRequests(ArrayList<IssueReportingRequest> requests) {
        put(REQUESTS, requests == null ? null : JsonUtils.toJsonArray(requests).toString());
    }

    //endregion

    //region Feedback

    public String getUserId() {
        return getString(USER_ID);
    }

    public void setUserId(String userId) {
        put(USER_ID, userId);
    }

    public ArrayList<InitialMessage> getInitialMessages() {
        String json = getString(INITIAL_MESSAGES);
        return json == null ? null : JsonUtils.parseList(json, InitialMessage.FROM_JSON_CREATOR);
    }

    public void setInitialMessages(ArrayList<InitialMessage> messages) {
        put(INITIAL_MESSAGES, messages == null ? null : JsonUtils.toJsonArray(messages).toString());
    }

    public ArrayList<String> getReadMessageIds() {
        return getStringList(READ_MESSAGE_IDS);
    }

    public void setReadMessageIds(ArrayList<String> ids) {
        putStringList(READ_MESSAGE_IDS, ids);
    }

    public boolean isAuthorized() {
        return getBoolean(AUTHORIZED, false);
    }

    public void setAuthorized(boolean authorized) {
        put(AUTHORIZED, authorized);
    }

    public long getLastPollTime() {
        return getLong(LAST_POLL_TIME, 0L);
    }

    public void setLastPollTime(long time) {
        put(LAST_POLL_TIME, time);
    }

    //endregion

    //region Capture

    public boolean isSingleFrame() {
        return getBoolean(SINGLE_FRAME, false);
    }

    public void setSingleFrame(boolean singleFrame) {
        put(SINGLE_FRAME, singleFrame);
    }

    public void setHasLastFrame(boolean hasLastFrame) {
        put(HAS_LAST_FRAME, hasLastFrame);
    }

    public int getRotation() {
        return getInt(ROTATION, 0);
    }

    public void setRotation(int rotation) {
        put(ROTATION, rotation);
    }

    public long getStartTimestamp() {
        return getLong(START_TIMESTAMP, 0L);
    }

    public long getEndTimestamp() {
        return getLong(END_TIMESTAMP, 0L);
    }

    public int getFragmentIndex() {
        return getInt(FRAGMENT_INDEX, 0);
    }

    public Map<String, Integer> getCopyingFragments() {
        JSONObject json = getJsonObject(COPYING_FRAGMENTS);
        if (json == null) {
            return null;
        }
        Map<String, Integer> fragments = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            fragments.put(key, json.optInt(key));
        }
        return fragments;
    }

    public void setCopyingFragments(Map<String, Integer> fragments) {
        put(COPYING_FRAGMENTS, fragments == null ? null : new JSONObject(fragments).toString());
    }

    public boolean isVideoConsentGiven() {
        return getBoolean(VIDEO_CONSENT_GIVEN, false);
    }

    public void setVideoConsentGiven(boolean given) {
        put(VIDEO_CONSENT_GIVEN, given);
    }

    public int getOwnerPid() {
        return getInt(OWNER_PID, 0);
    }

    public void setOwnerPid(int pid) {
        put(OWNER_PID, pid);
    }

    public int getSequenceNumber() {
        return getInt(SEQUENCE_NUMBER, 0);
    }

    public void setSequenceNumber(int sequenceNumber) {
        put(SEQUENCE_NUMBER, sequenceNumber);
    }

    public JSONObject getCompositeVideoInfo() {
        return getJsonObject(COMPOSITE_VIDEO_INFO);
    }

    public void setCompositeVideoInfo(JSONObject info) {
        put(COMPOSITE_VIDEO_INFO, info == null ? null : info.toString());
    }

    //endregion
}
