/*
 * Stand-in for Google Tag Manager's Container (no registry serves play-services-tagmanager): the
 * container loaded from the default-container resource. It evaluates no macros and fires no tags,
 * so the callbacks the app registers are never called.
 */
package com.google.android.gms.tagmanager;

import java.util.Map;

public class Container {
    private final String containerId;

    Container(String containerId) {
        this.containerId = containerId;
    }

    public String getContainerId() {
        return containerId;
    }

    public void registerFunctionCallMacroCallback(String customMacroName, FunctionCallMacroCallback callback) {
    }

    public void registerFunctionCallTagCallback(String customTagName, FunctionCallTagCallback callback) {
    }

    public interface FunctionCallMacroCallback {
        Object getValue(String functionName, Map<String, Object> parameters);
    }

    public interface FunctionCallTagCallback {
        void execute(String functionName, Map<String, Object> parameters);
    }
}
