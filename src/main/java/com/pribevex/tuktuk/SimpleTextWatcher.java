package com.pribevex.tuktuk;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher that hands the new text, as a String, to one callback after each change.
 */
public final class SimpleTextWatcher implements TextWatcher {
    public interface Listener { void changed(String text); }
    private final Listener listener;

    public SimpleTextWatcher(Listener listener) { this.listener = listener; }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    /**
     * Runs once per edit, after the change is applied; toString hands the listener a String
     * snapshot rather than the live Editable.
     */
    @Override public void afterTextChanged(Editable s) { listener.changed(s.toString()); }
}
