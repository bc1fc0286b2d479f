/*
 * Checks how CustomListPreference shows and edits a value when the stored string is not one of its
 * entry values, and when its entries and values are set after construction. The first test goes
 * through SettingsActivity and its seek-bar dialog; the second builds the preference directly from
 * an empty attribute set.
 */
package evlenor.settings;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import evlenor.depboard.R;

@RunWith(RobolectricTestRunner.class)
public class CustomListPreferenceTest
{
    @Test
    public void aStoredValueOutsideTheListShowsAndOpensOnTheDefaultEntryUntilConfirmed() throws Exception
    {
        // 30 Mio, as migrated from an old settings file, is not one of the list's values
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("keyMaxFileCacheSizeDefault", false).putString("keyMaxFileCacheSizeValue", "30").commit();
        // The values are committed before the activity is built, so the screen sees them when it
        // is set up.
        SettingsActivity lSettings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        CustomListPreference lPref = (CustomListPreference)lSettings.findPreference("keyMaxFileCacheSizeValue");
        assertEquals("100 MB", lPref.getTitle().toString());

        SettingsActivityTest.click(lSettings, "keyMaxFileCacheSizeValue");
        AlertDialog lDialog = (AlertDialog)ShadowDialog.getLatestDialog();
        SeekBar lSeekBar = (SeekBar)lDialog.findViewById(R.id.seekBar1);
        // A maximum of 5 gives six entries; progress 3 is where the 100 MB default sits, chosen
        // because 30 matches none of the values.
        assertEquals(5, lSeekBar.getMax());
        assertEquals(3, lSeekBar.getProgress());
        assertEquals("100 MB", ((TextView)lDialog.findViewById(R.id.value)).getText().toString());
        // Cancelling keeps the stored 30, and the getter returns it unchanged, so the default
        // entry was only shown, never written.
        lDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(30, SettingsActivity.GetMaxFileCacheSizeInMio(lSettings));
    }

    @Test
    public void aListDeclaredWithoutValuesTakesThemLaterAndShowsItsFirstEntry() throws Exception
    {
        // The attribute set declares no entries or values, so they come afterwards through the
        // resource-id setters.
        CustomListPreference lPref = new CustomListPreference(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        lPref.setEntries(R.array.life_span_entries);
        lPref.setEntryValues(R.array.life_span_values);
        // Nothing stored and no default given
        assertEquals("1 day", lPref.getEntry().toString());
    }
}
