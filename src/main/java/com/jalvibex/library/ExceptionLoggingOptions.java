/*
 * Holds settings for exception logging: a domain name, a label list, a video flag that starts as
 * true, and a MergingRules map of named options. MergingRules stores any value under a string key
 * and gives typed access to the skipFrames entry, which falls back to 0 when it is absent or not
 * an Integer.
 */
package com.jalvibex.library;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ExceptionLoggingOptions {
    private static final String sLogTag = ExceptionLoggingOptions.class.getSimpleName();

    private String mExceptionDomain;
    /**
     * Stays null until setLabels is called; the caller's list is stored as given, so later changes
     * to it show through getLabels.
     */
    private ArrayList<String> mLabels;
    private boolean mIncludeVideo = true;

    public final MergingRules Rules = new MergingRules();

    public String getExceptionDomain() {
        return mExceptionDomain;
    }

    public boolean getIncludeVideo() {
        return mIncludeVideo;
    }

    public ArrayList<String> getLabels() {
        return mLabels;
    }

    public void setExceptionDomain(String domainName) {
        this.mExceptionDomain = domainName;
    }

    public void setIncludeVideo(boolean flag) {
        this.mIncludeVideo = flag;
    }

    public void setLabels(ArrayList<String> labels) {
        this.mLabels = labels;
    }

    public static class MergingRules {

        private HashMap<String, Object> mMap;

        public MergingRules() {
            mMap = new HashMap<String, Object>();
        }

        public Object getCustomOption(String option) {
            return mMap.get(option);
        }

        /**
         * Returns the live map, so entries put through it are seen by getCustomOption and
         * getSkipFrames.
         */
        public HashMap<String, Object> getRules() {
            return mMap;
        }

        public int getSkipFrames() {
            int skipFrames = 0;

            Object skipFramesObject = mMap.get("skipFrames");
            if (skipFramesObject != null) {
                try {
                    // A value stored as another type, for example setCustomOption("skipFrames",
                    // "3"), fails this cast, is logged, and leaves the result at 0.
                    skipFrames = (Integer)skipFramesObject;
                }
                catch (ClassCastException castException) {
                    Log.e(sLogTag, "Wrong type casting of MergingRules.SkipFrames value to int");
                }
            }

            return skipFrames;
        }

        public void setCustomOption(String option, Object value) {
            mMap.put(option, value);
        }

        public void setSkipFrames(int skipFrames) {
            mMap.put("skipFrames", skipFrames);
        }
    }
}
