/*
 * Opens the lines page from drawer item 2 and reads each grid cell's name, background colour, info
 * marker and text colour. It checks that each laid-out name is drawn whole to the left of its
 * marker, that the two link views carry their text and URL, and that tapping the second cell
 * starts RouteActivity for route master 3011. Native graphics and a fixed 360x640 mdpi screen give
 * real text layouts, which the overlap check measures.
 */
package evlenor.lines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import evlenor.depboard.AppHost;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class LinesFragmentTest
{
    @Test
    public void theNetworkLinesShowInTheirColoursWithMessageMarkersAndLinksAndOpenTheirRoutes() throws Exception
    {
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();
        AppHost.clickDrawerItem(lActivity, 2);
        AppHost.settle(4500);

        GridView lGrid = (GridView)lActivity.findViewById(R.id.listview);
        List<String> lLines = new ArrayList<String>();
        List<String> lTextColours = new ArrayList<String>();
        for(int lIndex = 0; lIndex < lGrid.getAdapter().getCount(); lIndex++)
        {
            View lItem = lGrid.getAdapter().getView(lIndex, null, lGrid);
            TextView lText = (TextView)lItem.findViewById(R.id.textView);
            // The mask drops the alpha byte and %06X pads to six digits; opaque white 0xFFFFFFFF
            // gives "#FFFFFF".
            lTextColours.add(String.format("#%06X", lText.getCurrentTextColor() & 0xFFFFFF));
            // The cell background must be a ColorDrawable. Each entry reads like "T1 #2F9E44
            // marked", with " marked" only when the info marker is visible.
            lLines.add(lText.getText() + String.format(" #%06X", ((ColorDrawable)lText.getBackground()).getColor() & 0xFFFFFF)
                    + (lItem.findViewById(R.id.imageViewNetworkInfo).getVisibility() == View.VISIBLE ? " marked" : ""));
        }
        assertEquals("[A #E3007A marked, T1 #2F9E44 marked, L2 #F39200 marked, 14 #5B6FB5 marked]", lLines.toString());
        // White text on the darker colours, black on the light orange of L2
        assertEquals("[#FFFFFF, #FFFFFF, #000000, #FFFFFF]", lTextColours.toString());
        // On screen, each name reads whole beside its marker
        assertEquals(4, lGrid.getChildCount());
        // This loop reads the laid-out children, unlike the one above, which builds fresh views
        // through the adapter; only children carry positions to compare.
        for(int lIndex = 0; lIndex < lGrid.getChildCount(); lIndex++)
        {
            TextView lText = (TextView)lGrid.getChildAt(lIndex).findViewById(R.id.textView);
            View lMarker = lGrid.getChildAt(lIndex).findViewById(R.id.imageViewNetworkInfo);
            float lTextRight = lText.getLeft() + lText.getCompoundPaddingLeft() + lText.getLayout().getLineRight(0);
            assertTrue(lText.getText() + " is covered", lMarker.getWidth() > 0 && lTextRight <= lMarker.getLeft());
        }

        assertLink((TextView)lActivity.findViewById(R.id.urlTextView), "plan-du-reseau.pdf", "http://example.org/tisseo/plan-du-reseau.pdf");
        assertLink((TextView)lActivity.findViewById(R.id.websiteTextView), "tisseo", "http://example.org/tisseo/");

        // Cell 1 is T1, whose route master id the started intent must carry.
        lGrid.performItemClick(lGrid.getAdapter().getView(1, null, lGrid), 1, 1);
        Intent lStarted = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(RouteActivity.class.getName(), lStarted.getComponent().getClassName());
        assertEquals(3011L, lStarted.getLongExtra(RouteActivity.sRouteMasterId, 0));
    }

    /**
     * Checks the view's text and the URL of its first URLSpan only.
     */
    private static void assertLink(TextView pView, String pText, String pUrl)
    {
        assertEquals(pText, pView.getText().toString());
        URLSpan[] lSpans = ((Spanned)pView.getText()).getSpans(0, pView.getText().length(), URLSpan.class);
        assertEquals(pUrl, lSpans[0].getURL());
    }
}
