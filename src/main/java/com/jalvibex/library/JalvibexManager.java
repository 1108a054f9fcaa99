package com.jalvibex.library;

/**
 * The name under which much of the SDK reaches its core, AgentCore.
 */
final class JalvibexManager {
    private JalvibexManager() {
    }

    public static AgentCore getInstance() {
        return AgentCore.getInstance();
    }
}
