// Stand-in for the MaterialStyledDialogs library (not served by any registry): only the members the
// app calls, built on the real material-dialogs. The header style is shown as a plain title.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.javiersantos.materialstyleddialogs.enums.Style;

public class MaterialStyledDialog {

    private final MaterialDialog mDialog;
    private final TextView mDescriptionView;

    private MaterialStyledDialog(Builder builder) {
        Context context = builder.context;
        MaterialDialog.Builder b = new MaterialDialog.Builder(context)
                .cancelable(builder.cancelable);
        if (builder.title != null)
            b.title(builder.title);
        if (builder.positive != null)
            b.positiveText(builder.positive);
        if (builder.negative != null)
            b.negativeText(builder.negative);
        if (builder.onPositive != null)
            b.onPositive(builder.onPositive);
        if (builder.onNegative != null)
            b.onNegative(builder.onNegative);
        if (builder.customView == null) {
            b.content(builder.description == null ? "" : builder.description);
            mDialog = b.build();
            mDescriptionView = mDialog.getContentView();
        } else {
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            mDescriptionView = new TextView(context);
            if (builder.description != null) {
                mDescriptionView.setText(builder.description);
                layout.addView(mDescriptionView);
            }
            View custom = builder.customView;
            if (custom.getParent() != null)
                ((ViewGroup) custom.getParent()).removeView(custom);
            custom.setPadding(dp(context, builder.padding[0]), dp(context, builder.padding[1]),
                    dp(context, builder.padding[2]), dp(context, builder.padding[3]));
            layout.addView(custom);
            b.customView(layout, builder.scrollable);
            mDialog = b.build();
        }
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }

    public MaterialStyledDialog show() {
        mDialog.show();
        return this;
    }

    public void dismiss() {
        mDialog.dismiss();
    }

    public boolean isShowingCustom() {
        return mDialog.isShowing();
    }

    public TextView getDescriptionView() {
        return mDescriptionView;
    }

    public void setActionButton(DialogAction which, CharSequence title) {
        mDialog.setActionButton(which, title);
    }

    public static class Builder {
        final Context context;
        CharSequence title;
        CharSequence description;
        CharSequence positive;
        CharSequence negative;
        MaterialDialog.SingleButtonCallback onPositive;
        MaterialDialog.SingleButtonCallback onNegative;
        View customView;
        int[] padding = {0, 0, 0, 0};
        boolean cancelable = true;
        boolean scrollable = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int title) {
            return setTitle(context.getString(title));
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setDescription(int description) {
            return setDescription(context.getString(description));
        }

        /**
         * The style is ignored here; the MaterialStyledDialogs library uses it to draw a coloured
         * header with an icon or a title.
         */
        public Builder setStyle(Style style) {
            return this;
        }

        public Builder setCancelable(Boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setScrollable(Boolean scrollable) {
            this.scrollable = scrollable;
            return this;
        }

        /**
         * maxLines is dropped here, whereas the library uses it to limit the description's lines
         * when scrolling.
         */
        public Builder setScrollable(Boolean scrollable, Integer maxLines) {
            return setScrollable(scrollable);
        }

        public Builder setCustomView(View view) {
            return setCustomView(view, 0, 0, 0, 0);
        }

        public Builder setCustomView(View view, int left, int top, int right, int bottom) {
            this.customView = view;
            this.padding = new int[]{left, top, right, bottom};
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            this.positive = text;
            return this;
        }

        public Builder setPositiveText(int text) {
            return setPositiveText(context.getString(text));
        }

        public Builder setNegativeText(CharSequence text) {
            this.negative = text;
            return this;
        }

        public Builder setNegativeText(int text) {
            return setNegativeText(context.getString(text));
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder onNegative(MaterialDialog.SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public MaterialStyledDialog build() {
            return new MaterialStyledDialog(this);
        }

        public MaterialStyledDialog show() {
            return build().show();
        }
    }
}
