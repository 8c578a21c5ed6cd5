/*
 * Edit text that passes three events to optional listeners: the back key before the input method
 * sees it, each selection change, and paste from the context menu. Each listener is set through
 * its setter and may be null, in which case only the default behaviour runs. A listener that
 * returns true for back or paste takes over the event and the superclass handling is skipped.
 * Superclass context-menu and touch handling are wrapped so that an exception turns into a fixed
 * result instead of propagating.
 */
package com.video.chat.baseui.base;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class MonitorKeyboardEditText extends AppCompatEditText {
    private KeyboardLister mKeyboardListener;
    private SelectionChangedListener mSelectionChangedListener;
    private PasteListener mPasteListener;

    public void setKeyboardListener(KeyboardLister keyboardListener) {
        this.mKeyboardListener = keyboardListener;
    }

    public void setSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
        this.mSelectionChangedListener = selectionChangedListener;
    }

    public void setPasteListener(PasteListener pasteListener) {
        this.mPasteListener = pasteListener;
    }

    public MonitorKeyboardEditText(Context context) {
        super(context);
    }

    public MonitorKeyboardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MonitorKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back is claimed only when a keyboard listener exists and its onBackPressed returns true;
        // any other key or a false result goes to the superclass.
        boolean result = keyCode == KeyEvent.KEYCODE_BACK && mKeyboardListener != null && mKeyboardListener.onBackPressed();
        if (result) {
            return true;
        } else {
            return super.onKeyPreIme(keyCode, event);
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        if(mSelectionChangedListener != null){
            // Runs after the superclass update with the new offsets; a plain cursor gives equal
            // start and end.
            mSelectionChangedListener.onSelectionChangedListener(this, selStart, selEnd);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean hasPaste = false;
        if(mPasteListener != null
                && id == android.R.id.paste
        ){
            // The clipboard is read only for the paste menu item, and only when a paste listener
            // is set.
            Object clipboard = getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if(clipboard != null) {
                ClipData clip = ((ClipboardManager) clipboard).getPrimaryClip();
                // An empty clipboard or onPaste returning false leaves the paste to the
                // superclass.
                if(clip != null
                        && mPasteListener.onPaste(clip)
                ) {
                    hasPaste = true;
                }
            }
        }
        if(hasPaste){
            return true;
        }

        boolean result;
        try {
            result = super.onTextContextMenuItem(id);
        } catch (Exception e) {
            // An exception from the superclass still reports the item as handled.
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean result;
        try {
            result = super.onTouchEvent(e);
        } catch (Exception ex) {
            // A touch whose handling throws is reported as not consumed.
            result = false;
        }
        return result;
    }

    /**
     * Returns true to consume the back key.
     */
    public interface KeyboardLister {
        boolean onBackPressed();
    }

    public interface SelectionChangedListener {
        void onSelectionChangedListener(MonitorKeyboardEditText editText, int selStart, int selEnd);
    }

    /**
     * Returns true when it handled the clip itself, so the default paste is skipped.
     */
    public interface PasteListener {
        boolean onPaste(ClipData clipData);
    }
}
