package com.valrezo.Lyrics;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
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
     * Runs on both gain and loss of focus: the keyboard is kept always visible, and the toggle
     * uses forced show with implicit-only hide.
     */
    public final void onFocusChange(final View view, final boolean hasFocus) {
        System.out.println("-->" + hasFocus);
        this.holder.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        ((InputMethodManager)this.builder.context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
}
