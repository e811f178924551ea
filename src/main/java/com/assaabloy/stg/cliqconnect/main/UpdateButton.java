/*
 * Wraps an existing clickable container, an icon and a label so callers can treat them as one
 * button. Callers can restyle it, enable or disable it, and attach an action. An optional progress
 * bar, found inside the container by id, is the busy indicator; without it the animator methods do
 * nothing. Each setter acts directly on the wrapped views.
 */
package com.assaabloy.stg.cliqconnect.main;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.assaabloy.stg.cliqconnect.R;

public class UpdateButton {

    private final View container;
    private final ImageView icon;
    private final TextView text;
    private final ProgressBar progressBar;

    public UpdateButton(View container, ImageView icon, TextView text) {
        this.container = container;
        this.icon = icon;
        this.text = text;
        // May be null when the container's layout has no such view; every later use checks for
        // that.
        progressBar = container.findViewById(R.id.progressBar_button_update);
        if (progressBar != null) {
            final Drawable iconDrawable = progressBar.getIndeterminateDrawable();
            if (iconDrawable != null) {
                // Tints the spinner white, leaving the drawable's shape unchanged.
                iconDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    public void setBackground(Drawable drawable) {
        container.setBackground(drawable);
    }

    public void setIcon(int res) {
        icon.setImageResource(res);
    }

    public void setText(int res) {
        text.setText(res);
    }

    public void setText(String text) {
        this.text.setText(text);
    }

    public void setIconAndTextColor(@ColorInt int color) {
        setImageColor(icon, color);
        text.setTextColor(color);
    }

    public void setAction(Action action) {
        // Replaces any earlier click listener on the container; action is called on every click.
        container.setOnClickListener(v -> action.execute());
    }

    /**
     * Only the container's enabled flag changes; icon and text keep their current colors.
     */
    public void enable() {
        container.setEnabled(true);
    }

    public void disable() {
        container.setEnabled(false);
    }

    public void startIconAnimator() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void stopIconAnimator() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void setImageColor(ImageView imageView, @ColorInt int color) {
        final Drawable drawable = imageView.getDrawable();
        // An icon with no drawable is left untinted, so setIcon should come before
        // setIconAndTextColor.
        if (drawable == null) {
            return;
        }
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // views sharing the same resource.
        drawable.mutate()
                .setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @NonNull
    @Override
    public String toString() {
        // Prints a fixed placeholder instead of the wrapped views.
        return "{UpdateButton=[hidden]}";
    }

    /**
     * Single-method callback, so setAction can take a lambda.
     */
    public interface Action {
        void execute();
    }
}
