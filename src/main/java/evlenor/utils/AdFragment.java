/*
 * Shows a clickable banner view that opens a fixed web page in an external viewer. It shows or
 * hides the banner according to SettingsActivity.GetAdVisible. Visibility is applied when the view
 * is created and again on every resume, so a setting changed elsewhere takes effect when the user
 * comes back.
 */
package evlenor.utils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import evlenor.depboard.R;
import evlenor.settings.SettingsActivity;

// =================================================================================================
public class AdFragment extends Fragment
{

    // =============================================================================================
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        // -----------------------------------------------------------------------------------------
        @Override public void onClick(View pView)
        {
            String lUrl = "http://openstreetmap.fr";

            // ACTION_VIEW with the address as data lets whichever installed app handles that link
            // open it.
            Intent lIntent = new Intent(Intent.ACTION_VIEW);
            lIntent.setData(Uri.parse(lUrl));
            getActivity().startActivity(lIntent);
        }
    };

    // =============================================================================================
    @Override public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        View lView = pInflater.inflate(R.layout.ad, pContainer, false);
        lView.setOnClickListener(mOnClickListener);

        updateVisibility(lView);

        return lView;
    }

    // =============================================================================================
    @Override public void onResume()
    {
        super.onResume();
        // Reads the setting again so that a change made while this fragment was paused is applied.
        updateVisibility(getView());
    }

    // =============================================================================================
    private void updateVisibility(View pView)
    {
        if (pView != null)
        {
            boolean lVisible = SettingsActivity.GetAdVisible(getActivity());
            if (lVisible)
            {
                pView.setVisibility(View.VISIBLE);
            }
            else
            {
                // GONE rather than INVISIBLE, so the hidden banner takes up no layout space.
                pView.setVisibility(View.GONE);
            }
        }
    }
}
