package com.video.chat.baseui.tools.hint.dialog;

import java.util.EnumMap;
import java.util.Map;

/**
 * Holds the {@link DialogTypeConfig} of each dialog type; set once at start.
 */
public final class DialogHintManager {
    private static final DialogHintManager INSTANCE = new DialogHintManager();

    /**
     * One entry per type; a later configure call for the same type replaces the earlier one.
     */
    private final Map<DialogConfig.Type, DialogTypeConfig> mConfigs = new EnumMap<>(DialogConfig.Type.class);

    private DialogHintManager() {
    }

    public static DialogHintManager $() {
        return INSTANCE;
    }

    public synchronized DialogHintManager configure(DialogConfig.Type type, DialogTypeConfig config) {
        mConfigs.put(type, config);
        return this;
    }

    /**
     * The config of the type, or the default one (buttons close, back cancels) when none was set.
     */
    public synchronized DialogTypeConfig getConfig(DialogConfig.Type type) {
        DialogTypeConfig config = mConfigs.get(type);
        // A missing type gets a fresh default on each call, so changes made to it are not kept.
        return config != null ? config : new DialogTypeConfig();
    }
}
