/*
 * Android bound service that owns two on-disk caches, a VMTileManager and a VOsmDataManager, both
 * rooted in the app's files directory. Both are sized from one user setting, split three quarters
 * to tiles and one quarter to OSM data. Clients bind and reach the managers through VDataBinder,
 * and each manager is built on first request from the current settings. From onCreate to onDestroy
 * the service listens to the default shared preferences and forwards cache size, life span and
 * empty-cache changes to the managers, then finalizes both when destroyed.
 */
package evlenor.map;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import evlenor.depboard.R;
import evlenor.settings.SettingsActivity;

public class VDataService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Returned by onBind; a client in the same process casts the IBinder to this class to reach
     * the managers, and each getter builds its manager on first use.
     */
    public class VDataBinder extends Binder {
        public VMTileManager getTileMan() { return VDataService.this.getTileMan(); }
        public VOsmDataManager getOsmDataMan() { return VDataService.this.getOsmDataMan(); }
    }

    private final IBinder mBinder = new VDataBinder();
    /**
     * Null until the matching getter first runs and again after onDestroy; once a getter has run
     * it returns a non-null manager.
     */
    VMTileManager mTileMan = null;
    VOsmDataManager mOsmDataMan = null;

    @Override
    public void onCreate() {
        Log.d("vvv", "VDataService.onCreate()");
        super.onCreate();
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        // Paired with the unregister call in onDestroy so the service receives no preference
        // callbacks after it is destroyed.
        lSharedPreferences.registerOnSharedPreferenceChangeListener( this );
    }

    @Override
    public IBinder onBind(Intent pIntent) {
        Log.d("vvv", "VDataService.onBind()");
        // The same binder instance serves every bind.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent pIntent) {
        Log.d("vvv", "VDataService.onUnbind()");
        return super.onUnbind(pIntent);
    }

    @Override
    public void onDestroy() {
        Log.d("vvv", "VDataService.onDestroy()");

        // finalize is called directly to release each manager's resources, and the fields are then
        // nulled so nothing reaches a released manager.
        if( mTileMan != null ) { mTileMan.finalize(); }
        mTileMan = null;

        if( mOsmDataMan != null ) { mOsmDataMan.finalize(); }
        mOsmDataMan = null;

        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        lSharedPreferences.unregisterOnSharedPreferenceChangeListener( this );
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences pSharedPreferences, String pKey)
    {
        // Maps the changed key to the managers: cache size and life span are re-read through
        // SettingsActivity and pushed to both, while empty-cache acts as a one-shot trigger. Any
        // other key only builds managers that do not exist yet.
        Resources lRes = getResources();
        SharedPreferences lSharedPreferences = PreferenceManager.getDefaultSharedPreferences( this );
        String lKeyMaxFileCacheSizeValue = lRes.getString(R.string.keyMaxFileCacheSizeValue);
        String lKeyLifeSpanValue = lRes.getString(R.string.keyLifeSpanValue);
        String lKeyEmptyCache = lRes.getString(R.string.keyEmptyCache);
        // Building any missing manager first means the settings below always reach both managers;
        // a manager created here already starts from the new value, which is then set again.
        getTileMan();
        getOsmDataMan();

        if (lKeyMaxFileCacheSizeValue.equals(pKey)){
            int lMaxFileCacheSizeInMio = SettingsActivity.GetMaxFileCacheSizeInMio( this );
            // Same split as the getters, in whole Mio before scaling: 100 gives 100*3/4 = 75 and
            // 100/4 = 25, so 78643200 and 26214400 bytes; 10 gives 7 and 2, so the two shares can
            // add up to less than the setting. The int product stays in range only while a share
            // is below 2048 Mio.
            if( mTileMan != null ) { mTileMan.setMaxFileCacheSize( lMaxFileCacheSizeInMio * 3/4 * 1024 * 1024 ); }
            if( mOsmDataMan != null ) { mOsmDataMan.setMaxFileCacheSize( lMaxFileCacheSizeInMio /4 * 1024 * 1024); }
        }
        else if (lKeyLifeSpanValue.equals(pKey)){
            int lLifeSpanInDays = SettingsActivity.GetLifeSpanInDays( this );
            if( mTileMan != null ) { mTileMan.setLifeSpanInDays( lLifeSpanInDays ); }
            if( mOsmDataMan != null ) { mOsmDataMan.setLifeSpanInDays( lLifeSpanInDays ); }
        }
        else if (lKeyEmptyCache.equals(pKey)){
            // When the flag reads true both caches are emptied and the flag is written back to
            // false. That write fires this callback again with the same key, but the false value
            // prevents a second emptying.
            boolean lValue = lSharedPreferences.getBoolean( lKeyEmptyCache, false);
            if( lValue )
            {
                if( mTileMan != null ) { mTileMan.emptyCache(); }
                if( mOsmDataMan != null ) { mOsmDataMan.emptyCache(); }
                SharedPreferences.Editor lEditor = lSharedPreferences.edit();
                lEditor.putBoolean(lKeyEmptyCache, false);
                lEditor.commit();
            }
        }
    }

    /**
     * Builds the tile manager on first call from the files directory, three quarters of the
     * configured cache size in bytes, the life span and the obsolete-date resource string, then
     * returns that same instance until onDestroy.
     */
    private VMTileManager getTileMan()
    {
        if( mTileMan == null ) {
            int lLifeSpanInDays = SettingsActivity.GetLifeSpanInDays(this);
            String lObsoleteDate = getResources().getString(R.string.file_cache_obsolete_date);
            int lMaxFileCacheSizeInMio = SettingsActivity.GetMaxFileCacheSizeInMio(this);
            mTileMan = new VMTileManager(getFilesDir(), lMaxFileCacheSizeInMio * 3/4 * 1024 * 1024, lLifeSpanInDays, lObsoleteDate);
        }
        return mTileMan;
    }

    /**
     * Same as getTileMan but with one quarter of the cache size; the integer division happens
     * first, so a setting below 4 Mio gives the OSM data manager a size of zero.
     */
    private VOsmDataManager getOsmDataMan()
    {
        if( mOsmDataMan == null ) {
            int lLifeSpanInDays = SettingsActivity.GetLifeSpanInDays(this);
            String lObsoleteDate = getResources().getString(R.string.file_cache_obsolete_date);
            int lMaxFileCacheSizeInMio = SettingsActivity.GetMaxFileCacheSizeInMio(this);
            mOsmDataMan = new VOsmDataManager(getFilesDir(), lMaxFileCacheSizeInMio /4 * 1024 * 1024, lLifeSpanInDays, lObsoleteDate);
        }
        return mOsmDataMan;
    }
}
