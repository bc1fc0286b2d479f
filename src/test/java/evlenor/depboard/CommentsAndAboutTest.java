/*
 * Taps the drawer's comments item and checks the mail intent it starts: the action, scheme,
 * recipient and subject, and a body made of a configuration section followed by an empty comments
 * section. It then turns on Robolectric's activity check, so that no app resolves the mail intent,
 * and expects the cannot-launch toast. Last, it taps the about item and checks the dialog's title,
 * opening text, mail link and OK button.
 */
package evlenor.depboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsAndAboutTest
{
    @Test
    public void commentsWritesAMailWithTheConfigurationAndAboutShowsItsDialog()
    {
        AppHost.createServices();
        VDepBoardActivity lActivity = Robolectric.buildActivity(VDepBoardActivity.class).setup().get();

        tap(lActivity, 6, R.string.comments);
        Intent lMail = shadowOf(lActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, lMail.getAction());
        assertEquals("mailto", lMail.getData().getScheme());
        assertEquals("depboard@example.org", lMail.getData().getSchemeSpecificPart());
        assertEquals("Dep board: comment", lMail.getStringExtra(Intent.EXTRA_SUBJECT));
        String lBody = lMail.getStringExtra(Intent.EXTRA_TEXT);
        // Each body check passes lBody as its message, so a failure prints the whole body.
        assertTrue(lBody, lBody.startsWith("# Configurations #\napplication version: 1.0\nandroid RELEASE: "));
        assertTrue(lBody, lBody.contains("\nlocation providers: ("));
        assertTrue(lBody, lBody.endsWith(" kio\n\n# Commentaires #\n"));

        // A phone without a mail application says so
        shadowOf(lActivity.getApplication()).checkActivities(true);
        tap(lActivity, 6, R.string.comments);
        assertEquals(lActivity.getString(R.string.can_not_be_lauched), ShadowToast.getTextOfLatestToast());

        tap(lActivity, 7, R.string.about);
        Dialog lAbout = ShadowDialog.getLatestDialog();
        assertEquals("About", shadowOf(lAbout).getTitle().toString());
        TextView lText = (TextView)lAbout.findViewById(R.id.textViewContent);
        assertTrue(lText.getText().toString().startsWith("Dep board shows the stops, lines, routes and next departures"));
        URLSpan[] lLinks = ((Spanned)lText.getText()).getSpans(0, lText.length(), URLSpan.class);
        // Index 1 is the second URL span in the text, which is the mail link; the first span is
        // not checked.
        assertEquals("mailto:depboard@example.org", lLinks[1].getURL());
        lAbout.findViewById(R.id.buttonOk).performClick();
        // The OK button dismisses the dialog.
        assertFalse(lAbout.isShowing());
    }

    /**
     * Checks the label at pPosition before clicking, so drawer positions 6 and 7 are tied to the
     * comments and about strings. No settle follows, since the checks read the intent and dialog
     * right after the click.
     */
    private static void tap(VDepBoardActivity pActivity, int pPosition, int pText)
    {
        ListView lDrawer = (ListView)pActivity.findViewById(R.id.left_drawer);
        View lItem = lDrawer.getAdapter().getView(pPosition, null, lDrawer);
        assertEquals(pActivity.getString(pText), ((TextView)lItem.findViewById(R.id.textView)).getText().toString());
        lDrawer.performItemClick(lItem, pPosition, pPosition);
    }
}
