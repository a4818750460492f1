/*
 * Builds and shows an AlertDialog whose window content is replaced by an inflated material layout,
 * filled from fields set on this builder. The caller sets fields such as title, message, buttons,
 * custom views and background, then calls show(). The first show() creates a DialogHolder, whose
 * constructor creates and shows the dialog and copies each set field into the layout's views.
 * Later show() calls only show the same dialog again, so only setTitle, which also pushes text
 * through the holder, reaches the dialog after the first show. fixListViewHeight sizes a ListView
 * to its content before the view is attached.
 */
package com.valrezo.Lyrics;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lyrics.on.android.R;

public final class MaterialDialogBuilder
{
    /**
     * Zero means unset for both resource ids; a non-null title or message string is applied after
     * the id, so the string wins.
     */
    int titleResId;
    int messageResId;
    /**
     * When set, replaces every child of the layout's contentView container.
     */
    View customView;
    CharSequence title;
    CharSequence message;
    /**
     * Goes into message_content_view through DialogHolder.setContentView; a ListView here is first
     * sized by fixListViewHeight.
     */
    View messageContentView;
    AlertDialog dialog;
    int backgroundResId;
    Context context;
    /**
     * False until the first show(); decides between building the holder and reshowing the existing
     * dialog.
     */
    private boolean created;
    /**
     * Left at the Java default false unless a caller sets it; applied to the dialog as the last
     * step of the holder constructor.
     */
    boolean canceledOnTouchOutside;
    boolean cancelable;
    /**
     * Null until the first show(), which is why setTitle checks it before touching the view.
     */
    DialogHolder holder;
    /**
     * The negative button is added only when both this and negativeButton are non-null.
     */
    LinearLayout.LayoutParams buttonLayoutParams;
    Button negativeButton;
    Button positiveButton;
    /**
     * Applied after backgroundResId, so when both are set the drawable is what remains.
     */
    Drawable backgroundDrawable;
    DialogInterface.OnDismissListener dismissListener;
    
    public MaterialDialogBuilder(final Context context) {
        this.created = false;
        this.cancelable = true;
        this.context = context;
    }
    
    /**
     * The DialogHolder constructor shows the dialog itself, so the first call needs no separate
     * dialog.show().
     */
    public final void show() {
        if (!this.created) {
            this.holder = new DialogHolder();
        }
        else {
            this.dialog.show();
        }
        this.created = true;
    }
    
    /**
     * Rounds to the nearest pixel for positive values, e.g. density 1.5 and 9 dp give 13.5 + 0.5 =
     * 14, and density 2.0 and 12 dp give 24.5, truncated to 24.
     */
    final int dpToPx(final float dp) {
        return (int)(dp * this.context.getResources().getDisplayMetrics().density + 0.5f);
    }
    
    /**
     * Before show() the text is only stored for the holder to apply; afterwards it is also written
     * to the live title view.
     */
    public final MaterialDialogBuilder setTitle(final CharSequence title) {
        this.title = title;
        if (this.holder != null) {
            this.holder.setTitleText(title);
        }
        return this;
    }
    
    /**
     * Each call replaces positiveButton, and the holder adds only the current one during the first
     * show(), so a button added after that never appears.
     */
    public final MaterialDialogBuilder addButton(final String text, final View.OnClickListener onClickListener) {
        this.positiveButton = new Button(this.context);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.positiveButton.setLayoutParams(layoutParams);
        this.positiveButton.setBackgroundResource(R.drawable.button);
        this.positiveButton.setTextColor(Color.argb(255, 35, 159, 242));
        this.positiveButton.setText(text);
        this.positiveButton.setGravity(Gravity.CENTER);
        this.positiveButton.setTextSize(14.0f);
        final LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins of 2 dp left, 12 dp right and 9 dp bottom; these params replace the plain
        // wrap-content ones set above.
        marginParams.setMargins(this.dpToPx(2.0f), 0, this.dpToPx(12.0f), this.dpToPx(9.0f));
        this.positiveButton.setLayoutParams(marginParams);
        this.positiveButton.setOnClickListener(onClickListener);
        // On Lollipop and newer the button's drawable background is swapped for a transparent one,
        // leaving only the text colour visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.positiveButton.setBackgroundResource(android.R.color.transparent);
        }
        return this;
    }
    
    /**
     * Sets the list height to every row's measured height plus the dividers between rows, e.g.
     * three 48 px rows with 1 px dividers give 146, and no rows give 0. Each row view is created
     * fresh, with no recycled view.
     */
    public static void fixListViewHeight(final ListView listView) {
        final ListAdapter adapter = listView.getAdapter();
        // Without an adapter the list keeps its current height.
        if (adapter == null) {
            return;
        }
        int measuredHeight = 0;
        for (int i = 0; i < adapter.getCount(); ++i) {
            final View view = adapter.getView(i, null, listView);
            // UNSPECIFIED specs, so each row reports its natural height.
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            measuredHeight += view.getMeasuredHeight();
        }
        // The existing layout params are edited in place and set back, so they must already exist.
        final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        layoutParams.height = listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0) + measuredHeight;
        listView.setLayoutParams(layoutParams);
    }
    
    /**
     * Built only by show(); the whole dialog is assembled in the constructor, and its order
     * matters because views are found in the window only after setContentView.
     */
    final class DialogHolder
    {
        private TextView titleView;
        private TextView messageView;
        private LinearLayout buttonLayout;
        Window window;
        
        private DialogHolder() {
            // The dialog is shown before its window content is set, so the window exists when the
            // flags and layout are applied.
            MaterialDialogBuilder.this.dialog = new AlertDialog.Builder(MaterialDialogBuilder.this.context).create();
            MaterialDialogBuilder.this.dialog.setCancelable(MaterialDialogBuilder.this.cancelable);
            MaterialDialogBuilder.this.dialog.show();
            // Clearing both flags lets inputs in the layout take focus and the keyboard, and
            // SOFT_INPUT_STATE_VISIBLE asks for the keyboard to be visible.
            MaterialDialogBuilder.this.dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            MaterialDialogBuilder.this.dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            // Kept for DialogFocusListener, which switches this window to
            // SOFT_INPUT_STATE_ALWAYS_VISIBLE on focus changes.
            this.window = MaterialDialogBuilder.this.dialog.getWindow();
            final View dialogLayout = LayoutInflater.from(MaterialDialogBuilder.this.context).inflate(R.layout.layout_materialdialog, null);
            dialogLayout.setFocusable(true);
            dialogLayout.setFocusableInTouchMode(true);
            this.window.setBackgroundDrawableResource(R.drawable.material_dialog_window);
            this.window.setContentView(dialogLayout);
            this.titleView = (TextView)this.window.findViewById(R.id.title);
            this.messageView = (TextView)this.window.findViewById(R.id.message);
            this.buttonLayout = (LinearLayout)this.window.findViewById(R.id.buttonLayout);
            if (MaterialDialogBuilder.this.customView != null) {
                final LinearLayout contentLayout = (LinearLayout)this.window.findViewById(R.id.contentView);
                contentLayout.removeAllViews();
                contentLayout.addView(MaterialDialogBuilder.this.customView);
            }
            if (MaterialDialogBuilder.this.titleResId != 0) {
                this.titleView.setText(MaterialDialogBuilder.this.titleResId);
            }
            // A title string overrides titleResId. With neither, the title view is set to GONE.
            if (MaterialDialogBuilder.this.title != null) {
                this.setTitleText(MaterialDialogBuilder.this.title);
            }
            if (MaterialDialogBuilder.this.title == null && MaterialDialogBuilder.this.titleResId == 0) {
                this.titleView.setVisibility(View.GONE);
            }
            // As with the title, a message string overrides messageResId, but the message view is
            // never hidden.
            if (MaterialDialogBuilder.this.messageResId != 0) {
                this.messageView.setText(MaterialDialogBuilder.this.messageResId);
            }
            if (MaterialDialogBuilder.this.message != null) {
                this.setMessageText(MaterialDialogBuilder.this.message);
            }
            // The positive button is added first, so it takes index 0 in buttonLayout.
            if (MaterialDialogBuilder.this.positiveButton != null) {
                this.buttonLayout.addView(MaterialDialogBuilder.this.positiveButton);
            }
            // With a child already present, the negative button goes in at index 1 with 12 dp left
            // and 9 dp bottom margins, e.g. after the positive button; otherwise it is appended
            // with its params unchanged.
            if (MaterialDialogBuilder.this.buttonLayoutParams != null && MaterialDialogBuilder.this.negativeButton != null) {
                if (this.buttonLayout.getChildCount() > 0) {
                    MaterialDialogBuilder.this.buttonLayoutParams.setMargins(MaterialDialogBuilder.this.dpToPx(12.0f), 0, 0, MaterialDialogBuilder.this.dpToPx(9.0f));
                    MaterialDialogBuilder.this.negativeButton.setLayoutParams(MaterialDialogBuilder.this.buttonLayoutParams);
                    this.buttonLayout.addView(MaterialDialogBuilder.this.negativeButton, 1);
                }
                else {
                    MaterialDialogBuilder.this.negativeButton.setLayoutParams(MaterialDialogBuilder.this.buttonLayoutParams);
                    this.buttonLayout.addView(MaterialDialogBuilder.this.negativeButton);
                }
            }
            if (MaterialDialogBuilder.this.backgroundResId != 0) {
                final LinearLayout backgroundLayout = (LinearLayout)this.window.findViewById(R.id.material_background);
                backgroundLayout.setBackgroundResource(MaterialDialogBuilder.this.backgroundResId);
            }
            // Runs after the resource background, so a drawable replaces it when both are set.
            if (MaterialDialogBuilder.this.backgroundDrawable != null) {
                final LinearLayout backgroundLayout = (LinearLayout)this.window.findViewById(R.id.material_background);
                backgroundLayout.setBackgroundDrawable(MaterialDialogBuilder.this.backgroundDrawable);
            }
            if (MaterialDialogBuilder.this.messageContentView != null) {
                this.setContentView(MaterialDialogBuilder.this.messageContentView);
            }
            // Cancel-on-outside-touch and the dismiss listener are applied last, after the content
            // is in place.
            MaterialDialogBuilder.this.dialog.setCanceledOnTouchOutside(MaterialDialogBuilder.this.canceledOnTouchOutside);
            if (MaterialDialogBuilder.this.dismissListener != null) {
                MaterialDialogBuilder.this.dialog.setOnDismissListener(MaterialDialogBuilder.this.dismissListener);
            }
        }
        
        /**
         * Only changes text; a title view hidden as GONE because no title was set at build time
         * stays hidden.
         */
        public final void setTitleText(final CharSequence text) {
            this.titleView.setText(text);
        }
        
        public final void setMessageText(final CharSequence text) {
            this.messageView.setText(text);
        }
        
        /**
         * Replaces the children of message_content_view with the given view, sized to fill its
         * parent.
         */
        private void setContentView(final View view) {
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The ListView height is fixed before the view is attached, since MATCH_PARENT alone
            // does not size it to its rows.
            if (view instanceof ListView) {
                MaterialDialogBuilder.fixListViewHeight((ListView)view);
            }
            final LinearLayout linearLayout = (LinearLayout)this.window.findViewById(R.id.message_content_view);
            if (linearLayout != null) {
                linearLayout.removeAllViews();
                linearLayout.addView(view);
            }
            // After removeAllViews the only child is the added view, so focus is requested only
            // when that view is itself an AutoCompleteTextView.
            for (int i = 0; i < linearLayout.getChildCount(); ++i) {
                if (linearLayout.getChildAt(i) instanceof AutoCompleteTextView) {
                    final AutoCompleteTextView autoCompleteTextView = (AutoCompleteTextView)linearLayout.getChildAt(i);
                    autoCompleteTextView.setFocusable(true);
                    autoCompleteTextView.requestFocus();
                    autoCompleteTextView.setFocusableInTouchMode(true);
                }
            }
        }
    }
}
