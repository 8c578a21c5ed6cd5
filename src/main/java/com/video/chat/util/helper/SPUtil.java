/*
 * Wraps one named SharedPreferences file, opened in private mode, behind typed getters and setters
 * for subclasses to build on. Every method reopens the file by its stored name on each call
 * instead of caching the SharedPreferences object, so all instances built with the same name read
 * and write the same store. Writers come in two forms: setValue, remove and removeAll queue the
 * change with apply() and return nothing, while the WithResult variants also call commit() on the
 * same editor and return its boolean. Readers return the caller's default when the key is absent
 * or the preferences object is null.
 */
package com.video.chat.util.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The constructor is protected, so the class is used through subclasses that supply the file name.
 */
public class SPUtil {
    protected final Context context;
    /**
     * Name of the preferences file; every read and write of this instance goes to this one store.
     */
    protected final String xmlName;

    protected SPUtil(Context context, String xmlName) {
        // Keeps the application context rather than the one passed in, so a long-lived instance
        // does not hold on to an Activity; a null context throws NullPointerException here.
        this.context = context.getApplicationContext();
        this.xmlName = xmlName;
    }

    /**
     * Fire-and-forget string write: apply() updates the in-memory map at once and writes to disk
     * in the background, so a read right after sees the new value, but no write status comes back.
     */
    protected void setValue(String name, String value) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(name, value);
            editor.apply();
        }
    }

    /**
     * Returns the boolean from commit(), which is true when the write to disk succeeded; a null
     * preferences object gives false with nothing written. commit() is synchronous, so this call
     * blocks the calling thread until the write finishes.
     */
    protected boolean setValueWithResult(String name, String value) {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(name, value);
            editor.apply();
            result = editor.commit();
        }
        return result;
    }

    /**
     * Returns the stored string, or Default when the key is missing; a key that holds another type
     * makes getString throw ClassCastException.
     */
    protected String getSValue(String name, String Default) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getString(name, Default);
        }
        return Default;
    }

    /**
     * Same write pattern as the string overload, for ints. The overload is picked by the Java type
     * of value, so passing 5L goes to the long overload and must later be read with getLValue, not
     * getIValue.
     */
    protected void setValue(String name, int value) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(name, value);
            editor.apply();
        }
    }

    protected boolean setValueWithResult(String name, int value) {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(name, value);
            editor.apply();
            result = editor.commit();
        }
        return result;
    }

    /**
     * Reads an int; Default comes back when the key is absent or the preferences object is null.
     */
    protected int getIValue(String name, int Default) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getInt(name, Default);
        }
        return Default;
    }

    protected void setValue(String name, long value) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(name, value);
            editor.apply();
        }
    }

    protected boolean setValueWithResult(String name, long value) {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong(name, value);
            editor.apply();
            result = editor.commit();
        }
        return result;
    }

    /**
     * A value stored through the int overload is not read here: getLong on an int entry throws
     * ClassCastException instead of widening it.
     */
    protected long getLValue(String name, long Default) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getLong(name, Default);
        }
        return Default;
    }

    protected void setValue(String name, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(name, value);
            editor.apply();
        }
    }

    protected boolean setValueWithResult(String name, boolean value) {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(name, value);
            editor.apply();
            result = editor.commit();
        }
        return result;
    }

    protected boolean getBValue(String name, boolean Default) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getBoolean(name, Default);
        }
        return Default;
    }

    /**
     * A double argument such as 1.5 needs a cast or an f suffix to reach this overload; the stored
     * float is read back only with getFValue.
     */
    protected void setValue(String name, float value) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(name, value);
            editor.apply();
        }
    }

    protected boolean setValueWithResult(String name, float value) {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(name, value);
            editor.apply();
            result = editor.commit();
        }
        return result;
    }

    protected float getFValue(String name, float Default) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getFloat(name, Default);
        }
        return Default;
    }

    /**
     * Writes only when the key exists, so removing an absent key opens no editor and schedules no
     * disk write.
     */
    protected void remove(String name) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(name)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(name);
                editor.apply();
            }
        }
    }

    /**
     * An absent key counts as success and returns true without touching the file; a present key
     * returns commit()'s outcome; only a null preferences object yields false.
     */
    protected boolean removeWithResult(String name) {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(name)) {
                SharedPreferences.Editor editor = settings.edit();
                editor.remove(name);
                editor.apply();
                result = editor.commit();
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Empties every key in this file through apply(), so no status comes back; removeAllWithResult
     * is the variant that reports the commit outcome.
     */
    protected void removeAll() {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Public, unlike the other writers, so callers outside subclasses can wipe the whole file and
     * learn whether commit() succeeded.
     */
    public boolean removeAllWithResult() {
        boolean result = false;
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.clear();
            editor.apply();
            result = editor.commit();
        }
        return result;
    }

    /**
     * Loads the full key map with getAll() and reports whether it has no entries; a null
     * preferences object reports false, so false alone does not prove the file holds data.
     */
    protected boolean isEmpty() {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.getAll().isEmpty();
        }
        return false;
    }

    /*
     * Xml是否已经同步到文件系统中
     * */
    public boolean sync() {
        // Commits an editor that carries no changes, so the result is only commit()'s success flag
        // for this store and no key is written.
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            return editor.commit();
        } else {
            return false;
        }
    }

    /**
     * Checks the key whatever type its value has; false also comes back when the preferences
     * object is null.
     */
    protected boolean contains(String key) {
        SharedPreferences settings = context.getSharedPreferences(xmlName,
                Context.MODE_PRIVATE);
        if (settings != null) {
            return settings.contains(key);
        } else {
            return false;
        }
    }
}
