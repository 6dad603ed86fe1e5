/*
 * Stores a colour as an int preference and shows it as a small outlined circle in the preference
 * row, with colorv3 as the layout of its dialog. setColor both keeps the value in mColor and
 * persists it. The first value comes from storage or from the integer default given in XML. A
 * change listener, installed on every bind, applies each new value and forces the row to redraw.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.quameto.android.solitaire.queenie.R;

class ColorPreference extends DialogPreference {

    /**
     * Accepts every change: the value is parsed from its string form and stored. Toggling enabled
     * twice leaves the flag as it was, but each toggle notifies a change, so the row rebinds and
     * repaints its preview.
     */
    private static final Preference.OnPreferenceChangeListener colorChangeListener = (preference, newValue) -> {
        if (preference instanceof ColorPreference) {
            int color = Integer.parseInt(newValue.toString());
            ((ColorPreference) preference).setColor(color);
            preference.setEnabled(!preference.isEnabled());
            preference.setEnabled(!preference.isEnabled());
        }
        return true;
    };
    private int mColor;
    private int defaultValue;


    public ColorPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, defStyleAttr);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setWidgetLayoutResource(R.layout.pref_color_widget);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        View colorPreview = holder.findViewById(R.id.pref_color_preview);
        setColorViewValue((ImageView) colorPreview, getColor());
        // Set again on every bind, replacing any other change listener on this preference.
        setOnPreferenceChangeListener(colorChangeListener);
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    private void setColorViewValue(ImageView colorView, int color) {
        // A disabled preference shows no swatch.
        if (!isEnabled()) {
            colorView.setImageDrawable(null);
            return;
        }

        GradientDrawable colorChooserPrefCircle;
        Drawable imgDrawable = colorView.getDrawable();

        // Reuses the circle from an earlier bind; otherwise it builds an oval with a 2dp outline
        // in the theme's primary text colour, or a transparent one if that attribute doesn't
        // resolve.
        if (imgDrawable instanceof GradientDrawable) {
            colorChooserPrefCircle = (GradientDrawable) imgDrawable;
        } else {
            Context context = colorView.getContext();
            TypedValue txtCol = new TypedValue();
            Resources.Theme theme = context.getTheme();

            int strokeColor = theme.resolveAttribute(android.R.attr.textColorPrimary,
                    txtCol, true) ? txtCol.data : Color.TRANSPARENT;

            colorChooserPrefCircle = new GradientDrawable();
            colorChooserPrefCircle.setShape(GradientDrawable.OVAL);
            colorChooserPrefCircle.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.0F,

                    context.getResources().getDisplayMetrics()), strokeColor);
        }

        colorChooserPrefCircle.setColor(color);
        colorView.setImageDrawable(colorChooserPrefCircle);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        persistInt(color);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A missing attribute gives 0, and the value is also kept for getDefaultValue.
        int colorInt = a.getInt(index, 0);

        defaultValue = colorInt;
        return colorInt;
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, a missing stored value falls back to mColor; otherwise the XML default
        // is persisted at once through setColor.
        setColor(restoreValue ? getPersistedInt(mColor) : (Integer) defaultValue);
    }


    @Override
    public int getDialogLayoutResource() {
        return R.layout.colorv3;
    }

}
