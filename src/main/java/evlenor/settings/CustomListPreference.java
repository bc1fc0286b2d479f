/*
 * A dialog preference that picks one value from a list with a seek bar rather than a list of
 * buttons. The bar's position is an index into the entry values, and the label at the same index
 * is shown in the dialog's text view. Entries, entry values and the default value come from the
 * android attributes of the XML declaration, and the default's index is recomputed whenever the
 * entry values or the default change. Opening the dialog places the bar on the persisted value,
 * else the default, else the first entry. Only a positive close persists the value at the current
 * index.
 */
package evlenor.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import evlenor.depboard.R;

public class CustomListPreference extends DialogPreference {

    private static final String sAndroidns="http://schemas.android.com/apk/res/android";

    /**
     * mEntries and mEntryValues are parallel arrays: one index selects both a label and the value
     * that is persisted, so they must have the same length.
     */
    private CharSequence[] mEntries = null;
    private CharSequence[] mEntryValues = null;
    /**
     * Stays empty when the XML sets no defaultValue attribute; it is also what getValue returns
     * while nothing is persisted.
     */
    private String mDefaultValue = "";
    /**
     * -1 means the default value is not among the entry values, or no entry values are set yet.
     */
    private int mDefaultValueIndex = -1;
    /**
     * Index selected in the open dialog. onBindDialogView and the seek bar callback write it, and
     * updateText and onDialogClosed read it.
     */
    private int mDialogValueIndex;

    
    CharSequence[] getEntries() { return(mEntries); }
    
    CharSequence getEntry()
    {
        // Looks up the persisted value among the entry values and returns the label at the same
        // index. A value missing from them (migrated from an old settings file) shows the entry
        // the dialog opens on, as onBindDialogView picks it.
        int lIndex = getValueIndex(getValue());
        if(lIndex == -1) { lIndex = (mDefaultValueIndex == -1) ? 0 : mDefaultValueIndex; }
        return(mEntries[lIndex]);
    }

    CharSequence[] getEntryValues() { return(mEntryValues); }
    
    String getValue()
    {
        String lValue = getPersistedString(mDefaultValue);
        return(lValue);
    }

    void setEntries(int pEntriesResId)
    {
        mEntries = getContext().getResources().getStringArray(pEntriesResId);
    }
    
    void setEntries(CharSequence[] pEntries)
    {
        // The clone keeps later changes to the caller's array from reaching this preference.
        mEntries = pEntries.clone();
    }
    
    void setEntryValues(int pEntryValuesResId)
    {
        mEntryValues = getContext().getResources().getStringArray(pEntryValuesResId);
        updateDefaultValueIndex();
    }
    
    void setEntryValues(CharSequence[] pEntryValues)
    {
        mEntryValues = pEntryValues.clone();
        updateDefaultValueIndex();
    }
    
    public CustomListPreference(Context pContext, AttributeSet pAttrs) 
    {
        super(pContext, pAttrs);

        // getAttributeResourceValue returns 0 when the attribute is absent or is not a resource
        // reference, so such attributes are ignored.
        int lEntriesResourceId = pAttrs.getAttributeResourceValue(sAndroidns, "entries", 0);
        if(lEntriesResourceId != 0) { setEntries(lEntriesResourceId); }
        
        int lEntryValuesResourceId = pAttrs.getAttributeResourceValue(sAndroidns, "entryValues", 0);
        if(lEntryValuesResourceId != 0) { setEntryValues(lEntryValuesResourceId); }
        
        int defaultValueResourceId = pAttrs.getAttributeResourceValue(sAndroidns, "defaultValue", 0);
        if(defaultValueResourceId != 0) { mDefaultValue = getContext().getResources().getString(defaultValueResourceId); }
        // This is needed because setEntryValues above computed the index while mDefaultValue was
        // still empty.
        updateDefaultValueIndex();
        
        setDialogLayoutResource(R.layout.setting_selector);
    }
    
    @Override
    protected void onBindDialogView(final View pView) 
    {
        String lValue = getValue();
        mDialogValueIndex = getValueIndex(lValue);
        
        if(mDialogValueIndex == -1)
        {
            if(mDefaultValueIndex == -1) { mDialogValueIndex = 0; }
            else                         { mDialogValueIndex = mDefaultValueIndex; }
        }
        
        SeekBar seekBar = (SeekBar) pView.findViewById(R.id.seekBar1);
        // The maximum is length - 1, so that every position is a valid index. For example, four
        // values give positions 0 to 3.
        if(mEntryValues != null) { seekBar.setMax(mEntryValues.length-1); }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar pSeekBar) { }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            
            @Override
            public void onProgressChanged(SeekBar pSeekBar, int pProgress, boolean fromUser)
            {
                // The bar already shows pProgress, so only the stored index is updated.
                setDialogValueIndex(pProgress, pView, false);
                updateText(pView);
            }
        });
        // This runs after the listener is attached and moves the bar to the chosen index. A change
        // of progress here calls onProgressChanged, which stores the same index.
        setDialogValueIndex(mDialogValueIndex, pView, true);
        updateText(pView);
    }
    
    @Override
    protected void onDialogClosed(boolean pPositiveResult) 
    {
        if(pPositiveResult)
        {
            // Converted to a String because the preference persists strings, which
            // SettingsActivity later parses.
            String lValue = mEntryValues[mDialogValueIndex].toString();
            persistString(lValue);
        }
    }

    private void updateText(View pView)
    {
        if(mEntries != null)
        {
            String lText = mEntries[mDialogValueIndex].toString();
            TextView lTextView = (TextView) pView.findViewById(R.id.value);
            lTextView.setText(lText);
        }
    }
    
    private void setDialogValueIndex(int pValue, View pView, boolean pUpdateSeekBar)
    {
        mDialogValueIndex = pValue;
        if(pUpdateSeekBar)
        {
            SeekBar lSeekBar = (SeekBar)pView.findViewById(R.id.seekBar1);
            lSeekBar.setProgress(mDialogValueIndex);
        }
    }
    
    private void updateDefaultValueIndex() { mDefaultValueIndex = getValueIndex(mDefaultValue); }
    
    /**
     * Returns -1 when pValue matches no entry value, including when pValue is null or no entry
     * values are set yet.
     */
    private int getValueIndex(String pValue)
    {
        if(mEntryValues == null) { return(-1); }
        for(int i=0; i<mEntryValues.length; i++)
        {
            if(mEntryValues[i].toString().equals(pValue)) { return(i); }
        }
        return(-1);
    }
    
}
