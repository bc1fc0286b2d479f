/*
 * Android bound service that loads departure boards by stop-area code and caches the latest result
 * for each code. requestDepartureBoard looks up or creates the cache entry, registers the caller's
 * listener and may start a DownloadElement AsyncTask, which fetches the board URL through VHelper
 * and parses it with SncfParser on a worker thread. onPostExecute then stores a fresh
 * LoadedElement in the cache, lowers the per-code count of loads in progress and notifies and
 * removes every listener waiting on that code. The three maps are keyed by the same stop-area code
 * and are changed from requestDepartureBoard and onPostExecute, not from the worker thread.
 */
package evlenor.sncf;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.xmlpull.v1.XmlPullParserException;

import evlenor.map.VHelper;

public class SncfService extends Service
{
    
    /**
     * Binder that gives access to the SncfService
     * when the binding is done
     *
     */
    public class SncfServiceBinder extends Binder
    {
        /**
         * Returns the running service instance itself, so bound clients call its methods directly
         * in the same process.
         */
        public SncfService getService()
        {
            return SncfService.this;
        }
        
        
    }
    

    private final IBinder mBinder = new SncfServiceBinder();
    
    /**
     * Latest element per stop-area code; onPostExecute replaces the entry with a new object
     * instead of updating the old one.
     */
    private final Map<String, LoadedElement> mRefToDepartureBoard = new HashMap<String, LoadedElement>();
    /**
     * Listeners waiting for the next result of each code; a code's whole collection is removed as
     * soon as one load for it completes.
     */
    private final Map<String, Collection<OnUpdateListener>> mRefToListeners = new HashMap<String, Collection<OnUpdateListener>>(); 
    /**
     * Number of loadings in progress for each ref
     */
    private final Map<String, Integer> mRefInLoading = new HashMap<String, Integer>();
    
    

    @Override
    public IBinder onBind(Intent pIntent)
    {
        Log.d("vvv", "SncfService.onBind()");
        return mBinder;
    }

    /**
     * 
     * @param pRef stop area code of the departure board
     * @param pRefresh specify if the departure board has to be refreshed if it's already loaded
     * @param pListener notified when the loading ends
     * 
     * @return the departure board element from the cache
     */
    public LoadedElement requestDepartureBoard(String pRef, boolean pRefresh, OnUpdateListener pListener)
    {
        // The element returned is the cached one at call time; a later load puts a different
        // object in the cache, so callers get the new state through their listener rather than
        // through this reference.
        LoadedElement lElem = requestLoadedElement(pRef);
        switch (lElem.state)
        {
            case NONE:
                addListener(pRef, pListener);
                launchDepBoardLoading(pRef);
                break;
            case INLOADING:
                addListener(pRef, pListener);
                break;
            // LOADED and LOADINGHASFAILED land here: without pRefresh the cached element is
            // returned and the listener is not registered or called.
            default:
                if (pRefresh)
                {
                    addListener(pRef, pListener);
                    launchDepBoardLoading(pRef);
                }
                break;
        }
        return lElem;
    }
    
    /**
     * Creates an entry in state NONE on first request, so the switch in requestDepartureBoard
     * always has an element to read.
     */
    private LoadedElement requestLoadedElement(String pRef)
    {
        if (! mRefToDepartureBoard.containsKey(pRef))
        {
            mRefToDepartureBoard.put(pRef, new LoadedElement(pRef));
        }
        return mRefToDepartureBoard.get(pRef);
    }
    
    private void launchDepBoardLoading(String pRef)
    {
        // Marks the cached entry as loading at once, so a second request arriving before the
        // result only adds its listener instead of starting another download.
        requestLoadedElement(pRef).state = INLOADING;
        final String lUrl = "http://ms.api.ter-sncf.com/?action=nextdeparture&StopAreaExternalCode=#ref&nbstop=10";
        LoadingInfo lLoadingInfo = new LoadingInfo();
        // The code is inserted into the query string unchanged.
        lLoadingInfo.url = lUrl.replace("#ref", pRef);
        lLoadingInfo.ref = pRef;
        lLoadingInfo.type = LoadingInfo.Type.depboard;
        if (! mRefInLoading.containsKey(pRef))
        {
            mRefInLoading.put(pRef, 0);
        }
        // Counts overlapping loads for one code: a refresh while a load runs makes the count 2,
        // and onPostExecute uses it to tell whether another load is still pending.
        mRefInLoading.put(pRef, mRefInLoading.get(pRef) + 1);
        // AsyncTask.execute must be called from the main thread, and its onPostExecute later runs
        // there too.
        new DownloadElement().execute(lLoadingInfo);
    }


    public interface OnUpdateListener 
    {
        void onUpdate(LoadedElement pElem);
    }

    private void addListener(String pRef, OnUpdateListener pListener) 
    {
        if (! mRefToListeners.containsKey(pRef))
        {
            mRefToListeners.put(pRef, new ArrayList<OnUpdateListener>());
        }
        mRefToListeners.get(pRef).add(pListener);
    }
    
    /**
     * Cache entry for one stop-area code; state holds one of NONE, LOADED, INLOADING or
     * LOADINGHASFAILED and starts at NONE.
     */
    public static class LoadedElement implements Cloneable
    {
        private LoadedElement(String pRef)
        {
            super();
            ref = pRef;
            type = LoadingInfo.Type.depboard;
        }

        private int state = NONE;
        private SncfParser.SncfReply sncfReply = null;
        private String ref;
        private LoadingInfo.Type type;

        public SncfParser.SncfReply getSncfReply()
        {
            return sncfReply;
        }

        public String getRef()
        {
            return ref;
        }
        
        public int getState()
        {
            return state;
        }
        
        /**
         * Doesn't clone the sncfReply
         */
        @Override
        public LoadedElement clone()
        {
            // A shallow copy: the clone shares the same SncfReply object and gets its type from
            // super.clone; since the class implements Cloneable, the catch branch is not reached
            // and null is not returned.
            LoadedElement lClone = null;
            try
            {
                lClone = (LoadedElement) super.clone();
                lClone.ref = ref;
                lClone.sncfReply = sncfReply;
                lClone.state = state;
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            return lClone;
        }

    };
    /**
     * State values for LoadedElement.state.
     */
    public final static int NONE = 0;
    public final static int LOADED = 1;
    public final static int INLOADING = 2;
    public final static int LOADINGHASFAILED = 3;
    
    /**
     * Describes one download: the full URL, the stop-area code it belongs to and the kind of
     * element to build.
     */
    private static class LoadingInfo
    {
        static enum Type
        {
            depboard
        }

        String url;

        String ref;

        Type type;
    }
    private class DownloadElement extends AsyncTask<LoadingInfo, Void, LoadedElement>
    {

        @Override
        protected LoadedElement doInBackground(LoadingInfo... pLoadingInfoList)
        {
            // Only the first LoadingInfo is used, matching the single argument passed by
            // launchDepBoardLoading.
            LoadingInfo lLoadingInfo = pLoadingInfoList[0];
            LoadedElement lElem = null;
            if (lLoadingInfo.type == LoadingInfo.Type.depboard)
            {
                lElem = new LoadedElement(lLoadingInfo.ref);
            }
            if (lElem != null)
            {
                try
                {
                    // Network and parse errors are printed and swallowed below, leaving sncfReply
                    // null.
                    InputStream lInputStream = VHelper.GetUrlContent(lLoadingInfo.url, ":/?=&");
                    if (lLoadingInfo.type == LoadingInfo.Type.depboard)
                    {
                        SncfParser.SncfReply lReply = SncfParser.Parse(lInputStream);
                        lElem.sncfReply = lReply;
                        lElem.type = LoadingInfo.Type.depboard;
                    }
                }
                catch (ClientProtocolException e)
                {
                    e.printStackTrace();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                catch (XmlPullParserException e)
                {
                    e.printStackTrace();
                }
                if (lLoadingInfo.type == LoadingInfo.Type.depboard)
                {
                    // A null reply covers a failed download, a parse exception, a null stream and
                    // a root element that Parse did not recognise; all of these end as
                    // LOADINGHASFAILED.
                    if (lElem.sncfReply == null)
                    {
                        lElem.state = LOADINGHASFAILED;
                    }
                    else
                    {
                        lElem.state = LOADED;
                    }
                }
            }
            return lElem;
        }
        
        @Override
        protected void onPostExecute(LoadedElement pElem)
        {
            // Runs on the main thread, so updating the shared maps here does not race with
            // requestDepartureBoard called there.
            if (pElem.type == LoadingInfo.Type.depboard)
            {
                if (mRefInLoading.containsKey(pElem.ref))
                {
                    mRefInLoading.put(pElem.ref, mRefInLoading.get(pElem.ref) - 1);
                    // When the count reaches zero the code leaves the map; otherwise another load
                    // for the code is still running, so the stored result is shown as INLOADING
                    // even though it already holds a reply or a failure.
                    if (mRefInLoading.get(pElem.ref) == 0)
                    {
                        mRefInLoading.remove(pElem.ref);
                    }
                    else
                    {
                        pElem.state = INLOADING;                        
                    }
                }
                // Replaces the cached element with this newer object, which is also the one passed
                // to the listeners.
                mRefToDepartureBoard.put(pElem.ref, pElem);
                if (mRefToListeners.containsKey(pElem.ref))
                {
                    // The listeners are removed before they are called, so each is notified once;
                    // a listener added from inside onUpdate goes into a new collection and waits
                    // for the next result.
                    Collection<OnUpdateListener> lListeners = mRefToListeners.remove(pElem.ref);
                    Iterator<OnUpdateListener> lIt = lListeners.iterator();
                    while (lIt.hasNext())
                    {
                        lIt.next().onUpdate(pElem);
                    }
                }
            }
        }

    }
}
