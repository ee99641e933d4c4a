// Stand-in for MaterialStyledDialogs (com.github.javiersantos.materialstyleddialogs): a MaterialDialog with a coloured icon header, title, description and two buttons.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Builder lays out the dialog itself, as a MaterialDialog custom view: a 112dp header in the
 * header colour with a centred 56dp icon, a bold 20sp title, then the description and divider when
 * they are set, and then the buttons. No header image can be set here, unlike the library.
 */
public class MaterialStyledDialog {

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence description;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int headerColor;
        private int icon;
        private boolean animation;
        private boolean divider;
        private MaterialDialog.SingleButtonCallback onPositive;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(CharSequence description) {
            this.description = description;
            return this;
        }

        public Builder setHeaderColor(int colorRes) {
            this.headerColor = colorRes;
            return this;
        }

        public Builder setIcon(int drawableRes) {
            this.icon = drawableRes;
            return this;
        }

        public Builder setPositiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder setNegativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        /** Scales the header icon in when the dialog shows. */
        public Builder withDialogAnimation(boolean animation) {
            this.animation = animation;
            return this;
        }

        /** Draws a line between the text and the buttons. */
        public Builder withDivider(boolean divider) {
            this.divider = divider;
            return this;
        }

        /** Darkens a header image; these dialogs have none, only a header colour. */
        public Builder withDarkerOverlay(boolean darkerOverlay) {
            // The flag is ignored here, so nothing is darkened. The library lays a dark tint over
            // the header image.
            return this;
        }

        public Builder onPositive(MaterialDialog.SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public MaterialDialog show() {
            float dp = context.getResources().getDisplayMetrics().density;
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);

            FrameLayout header = new FrameLayout(context);
            if (headerColor != 0) {
                header.setBackgroundColor(ContextCompat.getColor(context, headerColor));
            }
            ImageView iconView = new ImageView(context);
            if (icon != 0) {
                iconView.setImageResource(icon);
            }
            header.addView(iconView, new FrameLayout.LayoutParams((int) (56 * dp), (int) (56 * dp), Gravity.CENTER));
            content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (112 * dp)));

            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setPadding((int) (24 * dp), (int) (20 * dp), (int) (24 * dp), 0);
            content.addView(titleView);

            if (description != null) {
                TextView descriptionView = new TextView(context);
                descriptionView.setText(description);
                descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                descriptionView.setPadding((int) (24 * dp), 0, (int) (24 * dp), 0);
                content.addView(descriptionView);
            }
            if (divider) {
                View line = new View(context);
                line.setBackgroundColor(0x1F000000);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, (int) dp));
                params.topMargin = (int) (16 * dp);
                content.addView(line, params);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context).customView(content, false);
            if (positiveText != null) {
                builder.positiveText(positiveText);
            }
            if (negativeText != null) {
                builder.negativeText(negativeText);
            }
            if (onPositive != null) {
                builder.onPositive(onPositive);
            }
            MaterialDialog dialog = builder.show();
            if (animation) {
                iconView.setScaleX(0f);
                iconView.setScaleY(0f);
                iconView.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
            }
            return dialog;
        }
    }
}
