package com.jalvibex.library;

/**
 * A component a host wrapper attaches to the core.
 */
public interface CoreComponent {
}
