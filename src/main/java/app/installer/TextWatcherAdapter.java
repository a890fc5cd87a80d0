/*
 * Text watcher whose behaviour depends on kind, with target and activity cast to the types that
 * kind expects. Kind 0 reacts to every change by calling InstallerCleanerActivity.bindEndpoint
 * with the target TextView; any other kind, after each change, passes the text to the target
 * Callback and then saves the PhoneLightActivity draft. beforeTextChanged does nothing for any
 * kind.
 */
package app.installer;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.zalmevik.installer.InstallerCleanerActivity;
import com.zalmevik.installer.PhoneLightActivity;

import kotlin.jvm.functions.Function1;

public final class TextWatcherAdapter implements TextWatcher {
    public final Activity activity;
    public final int kind;
    public final Object target;

    public TextWatcherAdapter(Object obj, Activity activity, int i) {
        this.kind = i;
        this.target = obj;
        this.activity = activity;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                break;
            default:
                // The Callback sees the new text before saveDraft2 runs; a target or activity of
                // the wrong type fails here with ClassCastException.
                String strValueOf = String.valueOf(editable);
                Function1 callback = (Function1) this.target;
                callback.invoke(strValueOf);
                PhoneLightActivity phoneLightActivity = (PhoneLightActivity) this.activity;
                phoneLightActivity.saveDraft2();
                break;
        }
    }

    @Override // android.text.TextWatcher
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }

    @Override // android.text.TextWatcher
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
            case 0:
                // Runs from onTextChanged, so bindEndpoint already sees the TextView's text with
                // the change applied.
                TextView textView = (TextView) this.target;
                InstallerCleanerActivity cleanerActivity = (InstallerCleanerActivity) this.activity;
                InstallerCleanerActivity.bindEndpoint(textView, cleanerActivity);
                break;
        }
    }

    private final void noopBefore(CharSequence a, int b, int c, int d) {}
    private final void noopChange(CharSequence a, int b, int c, int d) {}
    private final void noopAfter(CharSequence a, int b, int c, int d) {}
    private final void noopEditable(Editable a) {}
}
