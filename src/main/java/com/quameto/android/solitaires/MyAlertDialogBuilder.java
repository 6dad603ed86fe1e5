package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.quameto.android.solitaire.queenie.R;

/**
 * The app's alert dialog builder. Given a preference key, the dialog gets a "don't show again"
 * check box; closing it with a button while the box is checked stores true under that key in the
 * app preferences.
 */
public class MyAlertDialogBuilder extends AlertDialog.Builder {

    private final String prefKey;
    private CheckBox dontShowAgain;

    public MyAlertDialogBuilder(Context context, String prefKey) {
        super(context);
        this.prefKey = prefKey;
        if (prefKey != null) {
            @SuppressLint("InflateParams") View view = LayoutInflater.from(getContext()).inflate(R.layout.dont_show_again, null);
            dontShowAgain = view.findViewById(R.id.dont_show_again);
            setView(view);
        }
    }

    /**
     * With nonCancelable true, Back and outside touches do not close the dialog; only its buttons
     * do.
     */
    public MyAlertDialogBuilder(Context context, boolean nonCancelable) {
        super(context);
        this.prefKey = null;
        setCancelable(!nonCancelable);
    }

    /**
     * Stores the key before the caller's listener runs, if the box is checked.
     */
    private DialogInterface.OnClickListener withDontShowAgain(final DialogInterface.OnClickListener listener) {
        if (dontShowAgain == null) return listener;
        return (dialog, which) -> {
            if (dontShowAgain.isChecked()) {
                CardGameApplication.getAppPrefsEditor().putBoolean(prefKey, true).apply();
            }
            if (listener != null) listener.onClick(dialog, which);
        };
    }

    @Override
    public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        return super.setPositiveButton(textId, withDontShowAgain(listener));
    }

    @Override
    public AlertDialog.Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        return super.setNegativeButton(textId, withDontShowAgain(listener));
    }
}
