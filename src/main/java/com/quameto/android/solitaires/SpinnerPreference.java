/*
 * A settings row that shows a drop-down list of text options and stores the chosen one. Labels and
 * stored values come from resources read at construction or from the setters. onSetInitialValue
 * turns the saved string into an index in mSelection, and onBindViewHolder builds the spinner with
 * an inline adapter over mEntries. Choosing an item persists its value through onItemSelected. A
 * tap on a drop-down row also notifies the registered OnOptionSelectedListener with the old and
 * new index.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.quameto.android.solitaire.queenie.R;

class SpinnerPreference extends Preference {
    private OnOptionSelectedListener listener;
    /**
     * Labels shown in the list; stays empty when no entries resource is given.
     */
    private String[] mEntries = new String[0];
    /**
     * Optional stored values, one per entry in mEntries. When null, the index itself is stored as
     * text.
     */
    private String[] mEntryValues;
    /**
     * Index of the current choice. It is read when binding and updated on each selection.
     */
    private int mSelection = 0;

    private final LayoutInflater mLayoutInflater;

    /**
     * defStyle serves as both the default style attribute and the default style resource. The
     * public constructor reaches here with the preference style attribute via the three-argument
     * constructor.
     */
    private SpinnerPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        setWidgetLayoutResource(R.layout.preference_spinner);
        
        init(context, attrs);
        mLayoutInflater = LayoutInflater.from(getContext());
    }
    
    public SpinnerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceStyle);
    }

    private SpinnerPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, defStyle);
    }
    
    /**
     * The listener set here is invoked only from drop-down row taps.
     */
    public void setOnItemClickListener(OnOptionSelectedListener l) {
    	listener = l;
    }
    
    private void init(Context context, AttributeSet attrs) {
        // Get all custom values
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SpinnerPreference);
        // Styleable slot 0 holds the entries array and slot 1 the values array. A resource id of 0
        // means the array is absent, which leaves the field at its default.
        int entriesResId = a.getResourceId(0, 0);
        if (entriesResId != 0) {
            mEntries = context.getResources().getStringArray(entriesResId);
        }
        int entryValuesResId = a.getResourceId(1, 0);
        if (entryValuesResId != 0) {
            mEntryValues = context.getResources().getStringArray(entryValuesResId);
        }
        // Returns the TypedArray for reuse; it must not be read after this call.
        a.recycle();
    }
    
    public void setEntries(String[] entries) {
        this.mEntries = entries;
    }

    public void setEntryValues(String[] entryValues) {
        this.mEntryValues = entryValues;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index)  {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValueObj) {
        super.onSetInitialValue(restoreValue, defaultValueObj);

        // When restoring, reads the persisted string; otherwise uses the XML default returned by
        // onGetDefaultValue.
        String defaultValue = restoreValue ? getPersistedString(null) : (String) defaultValueObj;
        
        // Without stored values the string is the index itself, so null or non-numeric text throws
        // NumberFormatException. With stored values, the matching position is used, and an
        // unmatched string leaves mSelection unchanged. Example: values {"a","b","c"} with default
        // "b" give 1.
        if (mEntryValues == null) {
        	mSelection = Integer.parseInt(defaultValue);
        } else {
	        for (int a = 0; a < mEntryValues.length; a++) {
	            if (TextUtils.equals(mEntryValues[a], defaultValue)) {
	            	mSelection = a;
	                break;
	            }
	        }
        }
    }
    
    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Lets the title wrap to several lines and uses zero-width weights to split the row width
        // 1.1 to 1.0 between the title and the spinner frame. Any failure, such as a different
        // view hierarchy, is ignored, and the default layout remains.
        try {
            TextView widget = (TextView) holder.findViewById(android.R.id.title);
            widget.setSingleLine(false);
            RelativeLayout parent = (RelativeLayout) widget.getParent();
            parent.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.1F));
            LinearLayout layout = (LinearLayout) holder.findViewById(android.R.id.widget_frame);
            layout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            layout.setPadding(0, layout.getPaddingTop(), 0, layout.getPaddingBottom());
        } catch(Throwable e1) {
        }

        final Spinner spinner = (Spinner) holder.findViewById(R.id.spinner);
        // Tapping anywhere on the row opens the spinner's drop-down.
        holder.itemView.setOnClickListener(v -> {
            try {
                spinner.performClick();
            } catch(Exception e) {
            }
        });

        spinner.setAdapter(new SpinnerAdapter() {
            @Override
            public View getDropDownView(int position, View convertView,  ViewGroup parent) {
                // Reuses convertView when one is given, so a row view is inflated only when none
                // is passed in.
                if(convertView == null) {
                    convertView = createDropDownView(parent);
                }
                bindDropDownView(position, convertView);
                final View finalConvertView = convertView;
                final int finalPosition = position;
                convertView.setOnClickListener(v -> {
                    // mSelection is read before setSelection, so the listener still gets the old
                    // index after onItemSelected updates it. The BACK down/up pair sent to the
                    // root view then closes the open drop-down.
                    int previousSelection = mSelection;
                    spinner.setSelection(finalPosition);
                    final View rootView = parent.getRootView();
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

                    if(listener != null) {
                        // Posting defers the callback until the current click and the dismissal
                        // have been handled.
                        finalConvertView.post(() -> listener.onOptionSelected(previousSelection, finalPosition));
                    }
                });

                return convertView;
            }

            // The adapter never signals data changes, so observers are not kept.
            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
            }

            @Override
            public int getCount() {
                return mEntries.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            // Positions double as ids and are reported as stable.
            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Clamps the position into the entries range. For example, with 3 entries, 5
                // becomes 2 and -1 becomes 0.
                if(position > mEntries.length - 1) position = mEntries.length - 1;
                if(position < 0) position = 0;
                TextView v = (TextView) mLayoutInflater.inflate(R.layout.collapsed_spinner, null);
                v.setText(mEntries[position]);
                return v;
            }

            @Override
            public int getItemViewType(int position) {
                return 0;
            }

            @Override
            public int getViewTypeCount() {
                return 1;
            }

            @Override
            public boolean isEmpty() {
                return false;
            }
        });
        
        // Set selection
        spinner.setSelection(mSelection, false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, final int pos, long id) {
                // Stores the entry value for the chosen index, or the index as text when there are
                // no values, matching how onSetInitialValue reads it back.
                mSelection = pos;
                persistString(mEntryValues != null ? mEntryValues[pos] : Integer.toString(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}            
        });
    }

    private View createDropDownView(ViewGroup parent) {
        // Inflates the drop-down row layout from the library's R class. bindDropDownView then
        // fills its text1 view with the entry label.
        return mLayoutInflater.inflate(com.mopub.mobileads.base.R.layout.support_simple_spinner_dropdown_item, parent, false);
    }
    
    private void bindDropDownView(int position, View view) {
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setText(mEntries[position]);
    }

    /**
     * Receives the index before and after a drop-down tap.
     */
    interface OnOptionSelectedListener {
        void onOptionSelected(int oldSelection, int newSelection);
    }
}
