// Stand-in for Play's review error codes: message and code name for each code.
package q5;

import java.util.HashMap;

public final class ReviewErrorMessages {
    public static final HashMap<Integer, String> messages = new HashMap<>();
    public static final HashMap<Integer, String> codeNames = new HashMap<>();

    static {
        messages.put(-1, "The Play Store app is either not installed or not the official version.");
        codeNames.put(-1, "PLAY_STORE_NOT_FOUND");
        messages.put(-2, "The request is not valid.");
        codeNames.put(-2, "INVALID_REQUEST");
        messages.put(-100, "An internal error happened; retry later.");
        codeNames.put(-100, "INTERNAL_ERROR");
    }
}
