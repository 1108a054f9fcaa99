package com.jalvibex.library.network.data;

import java.io.Serializable;

/**
 * A request or response body as recorded: either its text, or the reason it was left out.
 */
public class BodyInfo implements Serializable {
    public String Body;
    public NoBodyReason Reason;
    public long Size;

    private BodyInfo(String body, NoBodyReason reason, long size) {
        Body = body;
        Reason = reason;
        Size = size;
    }

    public static BodyInfo fromBody(String body) {
        return fromBody(body, body == null ? 0 : body.length());
    }

    public static BodyInfo fromBody(String body, long size) {
        return new BodyInfo(body, NoBodyReason.None, size);
    }

    public static BodyInfo fromNoBodyReason(NoBodyReason reason) {
        return fromNoBodyReason(reason, 0);
    }

    public static BodyInfo fromNoBodyReason(NoBodyReason reason, long size) {
        return new BodyInfo(null, reason, size);
    }
}
