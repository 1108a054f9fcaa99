package com.jalvibex.library.data;

/**
 * Kind of a report: a user bug report, an unhandled crash or a logged (handled) error.
 */
public enum IssueType {
    Bug,
    Crash,
    Error
}
