/*
 * Compound input field that inflates its layout into itself, keeps references to a background
 * container, a leading icon, an EditText and a password-toggle icon, and forwards text, hint,
 * input type, IME, listener and error calls to the inner EditText. The styling methods swap the
 * container's background drawable and tint or untint the icon. Clicks on the toggle icon go to
 * PasswordVisibilityListener, which receives this view.
 */
package com.welrerio.bwcompanion.tracker.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sprint.watchmego.R;

public class SprintEditText extends RelativeLayout {
    private RelativeLayout container;
    private ImageView iconView;
    EditText editText;
    ImageView passwordToggleIcon;
    boolean passwordToggleEnabled;

    public SprintEditText(Context context) {
        // Passes null attributes on, so both constructors inflate the same views.
        this(context, null);
    }

    public SprintEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    /**
     * SRC_ATOP recolors only the icon's opaque pixels with reg_ui_btn_color; applyDisabledStyle
     * removes that tint and sets the disabled shape instead.
     */
    final void applyEnabledStyle() {
        int iconTint = getResources().getColor(R.color.reg_ui_btn_color);
        iconView.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
        Drawable drawable = getResources().getDrawable(R.drawable.edittext_enabled_shape);
        container.setBackground(drawable);
    }

    final void applyDisabledStyle() {
        iconView.setColorFilter(null);
        Drawable drawable = getResources().getDrawable(R.drawable.edittext_disabled_shape);
        container.setBackground(drawable);
    }

    public void clearIconTint() {
        iconView.setColorFilter(null);
    }

    public String getText() {
        // Leading and trailing whitespace is trimmed, so a field holding only spaces returns an
        // empty string.
        return editText.getText().toString().trim();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner EditText is enabled or disabled; this layout's own enabled state and its
        // styling stay unchanged.
        editText.setEnabled(enabled);
    }

    public void setError(String errorMessage) {
        editText.setError(errorMessage);
    }

    public void setHint(String hintText) {
        editText.setHint(hintText);
    }

    public void setIconEnable(boolean enable) {
        if (enable) {
            iconView.setVisibility(VISIBLE);
        } else {
            iconView.setVisibility(GONE);
        }
    }

    public void setImeOptions(int imeOptions) {
        editText.setImeOptions(imeOptions);
    }

    public void setInputType(int inputType) {
        editText.setInputType(inputType);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener listener) {
        editText.setOnEditorActionListener(listener);
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
        // A null listener is ignored rather than clearing the existing one, and the listener is
        // attached to the inner EditText, not to this layout.
        if (listener != null)
            editText.setOnFocusChangeListener(listener);
    }

    public void setPasswordVisibilityToggleEnabled(boolean passwordToggleEnabled) {
        if (passwordToggleEnabled) {
            passwordToggleIcon.setVisibility(VISIBLE);
        } else {
            passwordToggleIcon.setVisibility(GONE);
        }
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public void setTextColor(int color) {
        editText.setTextColor(color);
    }

    public void attachFocusListener(){
        // Installs TextFocusListener on the inner EditText, replacing any listener set through
        // setOnFocusChangeListener.
        this.editText.setOnFocusChangeListener(new TextFocusListener
                (this));
    }
    private void initViews(Context context) {
        // Inflating with this view as root attaches the layout's views as children, so the lookups
        // below find them; every other method dereferences these fields, so this must run first.
        inflate(context, R.layout.sprint_edittext, this);
        this.container = (RelativeLayout) findViewById(R.id.view);
        this.iconView = (ImageView) findViewById(R.id.icon);
        this.editText = (EditText) findViewById(R.id.editText);
        this.passwordToggleIcon = (ImageView) findViewById(R.id.icon_pwd_toggle);
        this.passwordToggleIcon.setOnClickListener(new PasswordVisibilityListener(this));
    }

    public void setMaxLength(int maxCount) {
        // Replaces all existing input filters with a single limit of maxCount characters.
        InputFilter[] inputFilters = new InputFilter[]{new InputFilter.LengthFilter(maxCount)};
        this.editText.setFilters(inputFilters);
    }

    public void setIconAndHint(Drawable backgroundDrawable, int resId, int hintStringId) {
        // A null drawable keeps the current background, while the hint and icon are always set
        // from the given resource IDs.
        if (backgroundDrawable != null)
            this.container.setBackground(backgroundDrawable);
        String hintText = getResources().getString(hintStringId);
        this.editText.setHint(hintText);
        this.iconView.setImageResource(resId);
    }

    public void addTextWatcher(TextWatcher tw) {
        this.editText.addTextChangedListener(tw);
    }

    public void applyIconTint() {
        int iconTint = getResources().getColor(R.color.reg_ui_btn_color);
        iconView.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP);
    }

}
