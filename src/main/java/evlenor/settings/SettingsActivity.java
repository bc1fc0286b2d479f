/*
 * Builds the settings screen from an XML resource and provides static accessors that other code
 * uses to read the same default shared preferences. Each list preference shows its current choice
 * as its title. A change listener, registered only between onResume and onPause, keeps those
 * titles current. When a default flag changes, the listener also writes the default into the
 * matching value key, and that commit re-enters the listener for the value key. InitializeSettings
 * first migrates a legacy JSON settings file, then resets values whose default flag is set. From
 * onStart to onStop the activity holds a binding to the data service.
 */
package evlenor.settings;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import evlenor.depboard.R;
import evlenor.map.VDataService;
import evlenor.map.VHelper;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Records whether onStop has a binding to release. bindService's result sets it in onStart,
     * and onStop clears it before unbinding.
     */
    private boolean mServiceBound = false;
    /**
     * A disconnection keeps the binding made in onStart, so onStop still unbinds after one.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName pClassName, IBinder pService)
        {
            Log.d("vvv", getTaskId() + " SettingsActivity.onServiceConnected()");
            mServiceBound = true;
        }
        
        @Override
        public void onServiceDisconnected(ComponentName pComponentName)
        {
            Log.d("vvv", getTaskId() + " SettingsActivity.onServiceDisconnected()");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        
        // Titles show the label of the stored value instead of a fixed title. The int overload
        // below turns the resource id into the key string.
        CustomListPreference lPref1 = (CustomListPreference) findPreference(R.string.keyMaxFileCacheSizeValue);
        lPref1.setTitle(lPref1.getEntry());

        CustomListPreference lPref2 = (CustomListPreference) findPreference(R.string.keyLifeSpanValue);
        lPref2.setTitle(lPref2.getEntry());

        CustomListPreference lPref3 = (CustomListPreference) findPreference(R.string.keyMapStretchValue);
        // The stretch title shows the number actually in use, not an entry label, because with the
        // default flag on, the stretch comes from the screen density rather than from the stored
        // value.
        double lStretch = GetMapStretch(this);
        lPref3.setTitle(Double.toString(lStretch));

        boolean lVisible = GetDebugSettingsVisible(this);
        // The debug category stays on screen only after SetDebugSettingsVisible(true) has stored
        // the flag.
        if(false == lVisible)
        {
            removePreference(R.string.keyDebugCategory);
        }

        // The ad preference is taken off the screen every time, while GetAdVisible still reads its
        // stored value.
        removePreference(R.string.keyAdVisible);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        boolean lFinished = false;
        
        if (pItem.getItemId() == android.R.id.home)
        {
            // The caller receives result code 1 with an empty intent when the home button closes
            // the screen.
            int SUCCESS_RESULT = 1;
            setResult(SUCCESS_RESULT, new Intent());
            finish();
            lFinished = true;
        }
        // False for any other item, so it is reported as not handled here.
        return(lFinished);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey)
    {
        // Keys are resource strings, fetched again on every change notification.
        String lKeyRestoreDefaultSettings = getResources().getString(R.string.keyRestoreDefaultSettings);
        String lKeyMaxFileCacheSizeDefault = getResources().getString(R.string.keyMaxFileCacheSizeDefault);
        String lKeyMaxFileCacheSizeValue = getResources().getString(R.string.keyMaxFileCacheSizeValue);
        String lKeyLifeSpanDefault = getResources().getString(R.string.keyLifeSpanDefault);
        String lKeyLifeSpanValue = getResources().getString(R.string.keyLifeSpanValue);
        String lKeyMapStretchDefault = getResources().getString(R.string.keyMapStretchDefault);
        String lKeyMapStretchValue = getResources().getString(R.string.keyMapStretchValue);
        
        // The restore toggle works as a one-shot action: it is written back to false, and each
        // default box is ticked. Ticking a box that was off persists true, which calls this
        // listener again with that box's key and so reaches the branches below.
        if(lKeyRestoreDefaultSettings.equals(pKey))
        {
            SharedPreferences.Editor lEditor = pSharedPreferences.edit();
            
            lEditor.putBoolean(lKeyRestoreDefaultSettings, false);

            CheckBoxPreference lPref1 = (CheckBoxPreference) findPreference(lKeyMaxFileCacheSizeDefault);
            lPref1.setChecked(true);

            CheckBoxPreference lPref2 = (CheckBoxPreference) findPreference(lKeyLifeSpanDefault);
            lPref2.setChecked(true);

            CheckBoxPreference lPref3 = (CheckBoxPreference) findPreference(lKeyMapStretchDefault);
            lPref3.setChecked(true);

            lEditor.commit();
        }
        else if(lKeyMaxFileCacheSizeDefault.equals(pKey))
        {
            SharedPreferences.Editor lEditor = pSharedPreferences.edit();
            
            lEditor.putString(lKeyMaxFileCacheSizeValue, getResources().getString(R.string.maxFileCacheSizeInMioDefault)); 
            lEditor.commit();
        }
        else if(lKeyMaxFileCacheSizeValue.equals(pKey))
        {
            CustomListPreference lPref = (CustomListPreference) findPreference(pKey);
            lPref.setTitle(lPref.getEntry());
        }
        else if(lKeyLifeSpanDefault.equals(pKey))
        {
            SharedPreferences.Editor lEditor = pSharedPreferences.edit();
            
            lEditor.putString(lKeyLifeSpanValue, getResources().getString(R.string.lifeSpanInDaysDefault)); 
            lEditor.commit();
        }
        else if(lKeyLifeSpanValue.equals(pKey))
        {
            CustomListPreference lPref = (CustomListPreference) findPreference(pKey);
            lPref.setTitle(lPref.getEntry());
        }
        else if(lKeyMapStretchDefault.equals(pKey))
        {
            double lStretch = GetMapStretch(this);
            CustomListPreference lPref = (CustomListPreference) findPreference(lKeyMapStretchValue);
            lPref.setTitle(Double.toString(lStretch));
        }
        else if(lKeyMapStretchValue.equals(pKey))
        {
            CustomListPreference lPref = (CustomListPreference) findPreference(pKey);
            lPref.setTitle(lPref.getEntry());
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen pPreferenceScreen, Preference pPreference)
    {
            String lKeyVersions = getResources().getString(R.string.keyVersions);
            // Every click is reported as handled, whatever the key. Only the versions key opens a
            // dialog.
            if (pPreference.getKey().equals(lKeyVersions))
                    {
                            ShowVersionsDialog(this);
                    }

            return(true);
    }

    /**
     * Fills a dialog with the text of a raw resource and closes it with its OK button. If the
     * resource can't be read, the trace is printed and the dialog opens with empty text.
     */
    public static void ShowVersionsDialog(Context pContext)
    {
            final Dialog lDialog = new Dialog(pContext);
            
            lDialog.setContentView(R.layout.versions);

            InputStream lStream = pContext.getResources().openRawResource(R.raw.versions);
            String lContent = "";
            try
            {
                lContent = VHelper.InputStreamToString(lStream);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            TextView lTextView = (TextView) lDialog.findViewById(R.id.textViewContent);
            lTextView.setText(lContent);
            
            Button lButton = (Button) lDialog.findViewById(R.id.buttonOk);
            lButton.setOnClickListener( new View.OnClickListener()
            {
                    @Override
                    public void onClick(View pView)
                    {
                            lDialog.dismiss();
                    }
            } );
            
            lDialog.setTitle(R.string.news);
            lDialog.show();
    }

    /**
     * The order matters: the legacy file is migrated first, so its flags decide what is
     * overwritten below. Every call resets the restore and empty-cache toggles to false, and it
     * writes the default size and life span wherever their flag is set or absent.
     */
    public static void InitializeSettings(Context pContext)
    {
        LoadDeprecatedSettingsFile(pContext);
        
        Resources lRes = pContext.getResources();
        String lKeyRestoreDefaultSettings = lRes.getString(R.string.keyRestoreDefaultSettings);
        String lKeyMaxFileCacheSizeValue = lRes.getString(R.string.keyMaxFileCacheSizeValue);
        String lKeyLifeSpanValue = lRes.getString(R.string.keyLifeSpanValue);
        String lKeyEmptyCache = lRes.getString(R.string.keyEmptyCache);
        
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
        SharedPreferences.Editor lEditor = lSharedPreferences.edit();

        lEditor.putBoolean(lKeyRestoreDefaultSettings, false);

        // The default of true means that on a first run, with no flag stored, the default value is
        // written.
        boolean lMaxFileCacheSizeUseDefault = GetBoolean(pContext, R.string.keyMaxFileCacheSizeDefault, true);
        if(true == lMaxFileCacheSizeUseDefault)
        {
            lEditor.putString(lKeyMaxFileCacheSizeValue, lRes.getString(R.string.maxFileCacheSizeInMioDefault));
        }
        
        boolean lLifeSpanUseDefault = GetBoolean(pContext, R.string.keyLifeSpanDefault, true);
        if(true == lLifeSpanUseDefault)
        {
            lEditor.putString(lKeyLifeSpanValue, lRes.getString(R.string.lifeSpanInDaysDefault));
        }
        
        lEditor.putBoolean(lKeyEmptyCache, false);
        lEditor.commit();
    }

    /**
     * The value is stored as a string because the list preference persists strings.
     * Integer.parseInt throws NumberFormatException if the stored text is not an integer.
     */
    public static int GetMaxFileCacheSizeInMio(Context pContext)
    {
        String lDefaultValue = pContext.getResources().getString(R.string.maxFileCacheSizeInMioDefault);
        String lValue = GetString(pContext, R.string.keyMaxFileCacheSizeValue, lDefaultValue);
        return(Integer.parseInt(lValue));
    }

    public static int GetLifeSpanInDays(Context pContext)
    {
        String lDefaultValue = pContext.getResources().getString(R.string.lifeSpanInDaysDefault);
        String lValue = GetString(pContext, R.string.keyLifeSpanValue, lDefaultValue);
        return(Integer.parseInt(lValue));
    }

    /**
     * With the default flag on, density above 2.0 is halved and anything else gives 1.0. For
     * example, density 3.0 gives 1.5, while 2.0 is not above the limit and gives 1.0. With the
     * flag off, the stored string is parsed, and parseDouble throws on text that is not a number.
     */
    public static double GetMapStretch(Context pContext)
    {
        double lStretch = 1.0;
        Resources lRes = pContext.getResources();
        
        boolean lDefault = GetBoolean(pContext, R.string.keyMapStretchDefault, true);
        if(true == lDefault)
        {
            final double lDENSITY_LIMIT = 2.0;
            double lDensity = lRes.getDisplayMetrics().density;
            if (lDensity > lDENSITY_LIMIT)
            {
                final double lDENSITY_DIVISOR = 2;
                lStretch = lDensity / lDENSITY_DIVISOR;
            }
        }
        else
        {
            String lDefaultValue = lRes.getString(R.string.mapStretchDefault);
            String lValue = GetString(pContext, R.string.keyMapStretchValue, lDefaultValue);
            lStretch = Double.parseDouble(lValue);
        }

        return(lStretch);
    }

    /**
     * Hiding also turns debug info off and map restriction on. Showing changes only the visibility
     * flag.
     */
    public static void SetDebugSettingsVisible(Context pContext, boolean pVisible)
    {
        Resources lRes = pContext.getResources();

        String lKey = lRes.getString(R.string.keyDebugSettingsVisible);
        String lKeyDebugInfoEnable = lRes.getString(R.string.keyDebugInfoEnable);
        String lKeyRestrictMapEnable = lRes.getString(R.string.keyRestrictMapEnable);
        
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
        SharedPreferences.Editor lEditor = lSharedPreferences.edit();
        lEditor.putBoolean(lKey, pVisible);

        if(false == pVisible)
        {
            lEditor.putBoolean(lKeyDebugInfoEnable, false);
            lEditor.putBoolean(lKeyRestrictMapEnable, true);
        }

        lEditor.commit();
    }

    public static boolean GetDebugSettingsVisible(Context pContext)
    {
        boolean lValue = GetBoolean(pContext, R.string.keyDebugSettingsVisible, false);
        return(lValue);
    }

    public static boolean GetDebugInfoEnable(Context pContext)
    {
        boolean lValue = GetBoolean(pContext, R.string.keyDebugInfoEnable, false);
        return(lValue);
    }

    public static boolean GetRestrictMapEnable(Context pContext)
    {
        boolean lValue = GetBoolean(pContext, R.string.keyRestrictMapEnable, false);
        return(lValue);
    }

    public static boolean GetAdVisible(Context pContext)
    {
        boolean lValue = GetBoolean(pContext, R.string.keyAdVisible, false);
        return(lValue);
    }

    /**
     * Has the public void (View) form that an android:onClick layout attribute requires, and
     * performs a normal back press.
     */
    public void onBack(View pView) { super.onBackPressed(); }

    @Override
    protected void onStart()
    {
        Log.d("vvv", getTaskId() + " SettingsActivity.onStart()");
        super.onStart();
        Intent lIntent = new Intent(this, VDataService.class);
        // bindService returns false when the binding could not be made, and then onStop skips
        // unbindService.
        mServiceBound = bindService(lIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The listener is attached only while the screen is in the foreground and is removed in
        // onPause, so changes made elsewhere while it is paused do not update titles.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop()
    {
        Log.d("vvv", getTaskId() + " SettingsActivity.onStop()");
        super.onStop();
        
        if(mServiceBound)
        {
            // Clearing the flag first means a later onStop without a new onStart does not unbind
            // twice.
            mServiceBound = false;
            unbindService(mConnection);
        }        
    }

    /**
     * Overloads the String version with a resource id of the key.
     */
    private Preference findPreference(int pKey)
    {
        String lKeyString = getResources().getString(pKey);
        Preference lPreference = findPreference(lKeyString);
        return(lPreference);
    }

    private boolean removePreference(int pKey)
    {
        Preference lPreference = findPreference(pKey);
        return(getPreferenceScreen().removePreference(lPreference));
    }

    /**
     * Shared by the static accessors: it resolves the resource id to its key and reads the default
     * shared preferences.
     */
    private static boolean GetBoolean(Context pContext, int pKey, boolean pDefaultValue)
    {
        String lKeyString = pContext.getResources().getString(pKey);
        boolean lValue = PreferenceManager.getDefaultSharedPreferences(pContext).getBoolean(lKeyString, pDefaultValue);
        return(lValue);
    }
    
    private static String GetString(Context pContext, int pKey, String pDefaultValue)
    {
        String lKeyString = pContext.getResources().getString(pKey);
        String lValue = PreferenceManager.getDefaultSharedPreferences(pContext).getString(lKeyString, pDefaultValue);
        return(lValue);
    }

    /**
     * Copies a legacy Settings.json from the app's files directory into shared preferences, then
     * deletes it. A read or parse failure is caught before anything is written, which leaves both
     * the preferences and the file unchanged, so the next call tries again.
     */
    private static void LoadDeprecatedSettingsFile(Context pContext)
    {
        String lFileName = "Settings.json";
        File lSettingsFile = new File(pContext.getFilesDir(), lFileName);
        if(lSettingsFile.exists())
        {
            try
            {
                FileInputStream lStream = new FileInputStream(lSettingsFile);
                String lString;
                try
                {
                    lString = VHelper.InputStreamToString(lStream);
                }
                finally
                {
                    // The finally block closes the stream even when reading it throws.
                    lStream.close();
                }

                // Expects
                // {"maxFileCacheSize":{"value":int,"useDefault":bool},"lifeSpan":{"value":int,"useDefault":bool}}.
                // A missing key or a wrong type throws JSONException.
                JSONObject lRootObject = new JSONObject(lString);
                JSONObject lMaxFileCacheSize = lRootObject.getJSONObject("maxFileCacheSize");
                int lMaxFileCacheSizeInMio = lMaxFileCacheSize.getInt("value");
                boolean lMaxFileCacheSizeUseDefault = lMaxFileCacheSize.getBoolean("useDefault");
                JSONObject lLifeSpan = lRootObject.getJSONObject("lifeSpan");
                int lLifeSpanInDays = lLifeSpan.getInt("value");
                boolean lLifeSpanUseDefault = lLifeSpan.getBoolean("useDefault");

                Resources lRes = pContext.getResources();
                String lKeyMaxFileCacheSizeDefault = lRes.getString(R.string.keyMaxFileCacheSizeDefault);
                String lKeyMaxFileCacheSizeValue = lRes.getString(R.string.keyMaxFileCacheSizeValue);
                String lKeyLifeSpanDefault = lRes.getString(R.string.keyLifeSpanDefault);
                String lKeyLifeSpanValue = lRes.getString(R.string.keyLifeSpanValue);

                SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences(pContext);
                SharedPreferences.Editor lEditor = lSharedPreferences.edit();

                lEditor.putBoolean(lKeyMaxFileCacheSizeDefault, lMaxFileCacheSizeUseDefault);
                // Numbers are stored as strings to match what the list preferences persist and
                // what GetMaxFileCacheSizeInMio and GetLifeSpanInDays parse.
                lEditor.putString(lKeyMaxFileCacheSizeValue, String.valueOf(lMaxFileCacheSizeInMio));
                lEditor.putBoolean(lKeyLifeSpanDefault, lLifeSpanUseDefault);
                lEditor.putString(lKeyLifeSpanValue, String.valueOf(lLifeSpanInDays));
                lEditor.commit();

                // The file is deleted only after the commit, so a failure above keeps it for the
                // next run.
                lSettingsFile.delete();
            }
            catch(FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            
            Log.w("vvv", "Deprecated settings file \"" + lSettingsFile.getName() + "\" read then deleted.");
        }
    }
}
