/*
 * Tests of VLoadingManager, using Info, a LoadingInfo that tries its URLs in order and keeps the
 * body it reads. Each request is made with mListener, which stores every update it gets, and
 * settle waits until the total number of updates reaches a given count. The first test covers a
 * request with no URL and the cache-size accounting when a loaded element replaces its
 * placeholder; the second covers a load whose listener was cancelled.
 */
package evlenor.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import evlenor.depboard.AppHost;

@RunWith(RobolectricTestRunner.class)
public class VLoadingManagerTest
{
    /**
     * A Vector is used so that additions from the manager and the size checks in settle are
     * synchronized.
     */
    private final Vector<VLoadingManager.LoadedElement> mUpdates = new Vector<VLoadingManager.LoadedElement>();
    private final VLoadingManager.UpdateListener mListener = new VLoadingManager.UpdateListener()
    {
        @Override
        public void onUpdate(VLoadingManager.LoadedElement pElem)
        {
            mUpdates.add(pElem);
        }
    };

    @Test
    public void aManagerWithoutFileCacheReadsWhatItDownloadsAndALoadWithNoElementStillAnswers() throws Exception
    {
        AppHost.createServices();
        VLoadingManager lManager = new VLoadingManager();

        // No URL to try, and no element without a stream
        Info lNone = new Info("VLoadingManagerTest_none");
        // With no URL and no stream, no element is made, but the listener still gets one update,
        // with null.
        assertNull(lManager.getElement(mListener, lNone));
        settle(1);
        assertNull(mUpdates.get(0));

        // The manager's static memory count is read before the request, through reflection,
        // because the field is private.
        int lCacheSize = ReflectionHelpers.getStaticField(VLoadingManager.class, "sCurrentCacheMemSize");
        Info lMessages = new Info("VLoadingManagerTest_messages", "http://api.tisseo.fr/v1/messages.xml");
        assertNotNull(lManager.getElement(mListener, lMessages));
        // The count is cumulative: one update from the first request and one from this one.
        settle(2);
        assertTrue(String.valueOf(lMessages.mBody).contains("<messages"));
        // The loaded element takes the place, and the size, of the placeholder
        assertEquals(lCacheSize + mUpdates.get(1).getByteCount(), (int)ReflectionHelpers.getStaticField(VLoadingManager.class, "sCurrentCacheMemSize"));
    }

    @Test
    public void aLoadWhoseListenersWereCancelledStillAnswersTheNextCaller() throws Exception
    {
        AppHost.createServices();
        VLoadingManager lManager = new VLoadingManager();
        Info lMessages = new Info("VLoadingManagerTest_cancelled", "http://api.tisseo.fr/v1/messages.xml");
        VLoadingManager.UpdateListener lLeft = pElem -> fail("a cancelled listener is told");
        lManager.getElement(lLeft, lMessages);
        VLoadingManager.CancelAllElementRequestOf(lLeft);
        // Asked again while the download still runs
        assertTrue(lManager.getElement(mListener, lMessages).isInLoading());
        settle(1);
        assertTrue(String.valueOf(lMessages.mBody).contains("<messages"));
    }

    private void settle(int pUpdateCount) throws InterruptedException
    {
        // Waits for at most 100 rounds of settling, then requires the exact count, so an extra
        // update also fails.
        for(int lIt = 0; lIt < 100 && mUpdates.size() < pUpdateCount; lIt++)
        {
            AppHost.settle(50);
        }
        assertEquals(pUpdateCount, mUpdates.size());
    }

    /** Tries its URLs in turn; like the app's infos, it makes a placeholder while a URL is left. */
    private static class Info extends VLoadingManager.LoadingInfo
    {
        private final String mId;
        private final Vector<String> mUrls;
        private String mBody = null;

        /**
         * pUrls lists the addresses in the order they are tried.
         */
        Info(String pId, String... pUrls)
        {
            mId = pId;
            // Copied into a Vector, because the list from Arrays.asList is fixed-size and remove
            // would throw.
            mUrls = new Vector<String>(Arrays.asList(pUrls));
        }

        @Override
        public String getStringId() { return mId; }
        @Override
        public boolean haveNewUrlInBackground() { return !mUrls.isEmpty(); }
        @Override
        public String getNewUrlInBackground() { return mUrls.firstElement(); }
        @Override
        public void addFailedUrlInBackground(String pFailedUrl) { mUrls.remove(pFailedUrl); }

        @Override
        protected VLoadingManager.LoadedElement onCreateElementInBackground(InputStream pStream)
        {
            // With no stream, a placeholder is made while a URL is left; otherwise null, as in the
            // first test, whose Info has no URL.
            if(pStream == null)
            {
                return mUrls.isEmpty() ? null : new VLoadingManager.LoadedElement(this, false);
            }
            try
            {
                mBody = VHelper.InputStreamToString(pStream);
            }
            catch(IOException pException)
            {
                // A failed read gives an element marked not loaded.
                return new VLoadingManager.LoadedElement(this, false);
            }
            return new VLoadingManager.LoadedElement(this, true);
        }
    }
}
