package com.valrezo.Lyrics;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class DialogFocusListener implements View.OnFocusChangeListener
{
    final MaterialDialogBuilder builder;
    final MaterialDialogBuilder.DialogHolder holder;
    
    DialogFocusListener(final MaterialDialogBuilder builder, final MaterialDialogBuilder.DialogHolder holder) {
        this.builder = builder;
        this.holder = holder;
    }
    
    /**
     * Runs on both gain and loss of focus: mode 5 keeps the keyboard always visible, and the
     * toggle uses forced show with implicit-only hide.
     */
    public final void onFocusChange(final View view, final boolean hasFocus) {
        System.out.println("-->" + hasFocus);
        this.holder.window.setSoftInputMode(5);
        ((InputMethodManager)this.builder.context.getSystemService("input_method")).toggleSoftInput(2, 1);
    }
}
