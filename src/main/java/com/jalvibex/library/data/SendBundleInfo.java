package com.jalvibex.library.data;

import com.jalvibex.library.AgentCore;
import com.jalvibex.library.AppContextHolder;
import com.jalvibex.library.JsonSerializable;
import com.jalvibex.library.JsonUtils;
import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.Environment;
import com.jalvibex.library.serverapi.data.JsonFields;
import com.jalvibex.library.serverapi.data.ScreenshotAttrs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Everything a report carries besides its recorded data: its fields, where it came from, the
 * crash it describes, why it has no video, the environment and user attributes at report time.
 * Saved with the report's files and handed to the report screen.
 */
public class SendBundleInfo implements Serializable, JsonSerializable {
    public IssueType Type = IssueType.Bug;
    public String Summary;
    public String Description;
    public String Email;
    public ArrayList<String> Labels;
    public IssueSeverity Severity;
    public boolean IncludeVideo = true;
    public CreateIssueRequest.Source IssueSource;
    public CrashInfo CrashInfo;
    public NoVideoReason NoVideoReason;
    public CompositeVideoInfo VideoInfo;
    public transient ArrayList<CustomAttachment> Attachments;
    public ScreenshotAttrs screenshotAttrs;
    public Map<String, Object> UserAttributes;
    public Environment Environment;

    private String uuid;

    private SendBundleInfo() {
    }

    public SendBundleInfo(NoVideoReason noVideoReason) {
        this.NoVideoReason = noVideoReason;
        AgentCore core = AgentCore.getInstance();
        this.Environment = core.buildEnvironment(AppContextHolder.getApplication());
        try {
            this.UserAttributes = JsonUtils.toMapOrNull(core.getResourceStore().getAttributes());
        } catch (JSONException e) {
            this.UserAttributes = null;
        }
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity,
                          ArrayList<String> labels) {
        this(noVideoReason);
        this.Summary = summary;
        this.Description = description;
        this.Severity = severity;
        this.Labels = labels;
    }

    public SendBundleInfo(NoVideoReason noVideoReason, String summary, String description, IssueSeverity severity) {
        this(noVideoReason, summary, description, severity, null);
    }

    public SendBundleInfo(NoVideoReason noVideoReason, ExtendedReport report) {
        this(noVideoReason);
        updateInfoFromExtendedReport(report);
    }

    public String getUUID() {
        return uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Takes the current reason from the core unless the one kept is lasting.
     */
    public void updateNoVideoReason() {
        if (NoVideoReason == null || !NoVideoReason.isStable()) {
            NoVideoReason = AgentCore.getInstance().getNoVideoReason();
        }
    }

    public void updateInfoFromExtendedReport(ExtendedReport report) {
        Type = report.getType();
        Severity = report.getSeverity();
    }

    public CreateIssueRequest toCreateIssueRequest() {
        CreateIssueRequest request = new CreateIssueRequest();
        request.summary = Summary;
        request.description = Description;
        request.severity = Severity != null ? Severity.name() : null;
        request.type = Type != null ? Type.name() : null;
        request.email = Email;
        request.labels = Labels;
        request.source = IssueSource;
        request.environment = Environment;
        request.attributes = UserAttributes != null ? new HashMap<>(UserAttributes) : null;
        if (CrashInfo != null && CrashInfo.signatures != null) {
            request.signatures = new ArrayList<>(CrashInfo.signatures);
        }
        return request;
    }

    @Override
    public JSONObject toJsonObject() {
        JSONObject json = JsonFields.toJson(this);
        try {
            json.put("uuid", uuid);
        } catch (JSONException ignored) {
        }
        return json;
    }

    public static SendBundleInfo fromJsonString(String json) {
        SendBundleInfo info = JsonFields.fromJsonString(SendBundleInfo.class, json);
        if (info != null) {
            try {
                info.uuid = new JSONObject(json).optString("uuid", null);
            } catch (JSONException ignored) {
            }
        }
        return info;
    }
}
