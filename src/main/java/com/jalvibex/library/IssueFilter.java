/*
 * Holds an issue category plus allowed and muted flags, all public and mutable.
 */
package com.jalvibex.library;

public class IssueFilter {
    public enum IssueCategory
    {
        NetworkRelated,
        General
    }

    public IssueCategory category;
    public boolean allowed;
    public boolean muted;
}
