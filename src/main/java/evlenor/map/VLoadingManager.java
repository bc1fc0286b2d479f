/*
 * Loads elements asynchronously and keeps them in a memory cache shared by every instance through
 * static maps. getElement stores a placeholder, records the caller's listener and starts an
 * AsyncTask, or queues it when the running-task limit is reached. The task tries the cached file
 * or successive URLs until the LoadingInfo subclass builds a loaded element, optionally writing
 * downloads to disk first. On the main thread the result replaces the placeholder and the id's
 * listeners are told. Instances may own a VFileCacheManager and record their ids, and a size
 * budget evicts least recently used loaded elements.
 */
package evlenor.map;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

public class VLoadingManager {
    /**
     * Result of one load, or the placeholder stored while loading (mIsInLoading true). The
     * subclass decides mLoaded when building it; the task then sets its source, its update date,
     * and mSaved when it was just written to the file cache.
     */
    public static class LoadedElement {
        public static final int FROM_WEB = 1;
        public static final int FROM_FILE = 2;

        private int mSource;
        private boolean mLoaded = false;
        private boolean mIsInLoading = false;
        private boolean mSaved = false;
        private Calendar mUpdateDate = null;

        private final String mStringId;

        private final String mFileName;
        private final String mFilePath;
        private final LoadingInfo.SavingMode mSavingMode;

        /**
         * Default element: empty id and paths, not loaded, and a source that is neither FROM_WEB
         * nor FROM_FILE until the task sets one.
         */
        public LoadedElement() {mStringId = "";mLoaded=false;mFileName="";mFilePath="";mSavingMode=LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING;}
        /**
         * Copies the id, file name, path and saving mode from the info as they are at this moment,
         * so elements built in the task carry the path getElement assigned.
         */
        public LoadedElement(LoadingInfo pInfo, boolean pLoaded) {
            mStringId = pInfo.getStringId();
            mLoaded = pLoaded;
            mFileName = pInfo.mFileName;
            mFilePath = pInfo.mFilePath;
            mSavingMode = pInfo.mSavingMode;
        }

        public String getStringId() { return mStringId; }
        public boolean isInLoading() { return mIsInLoading; }
        public int getSource() { return mSource; }
        public Calendar getUpdateDate() { return mUpdateDate; }

        /**
         * Estimate used for the shared cache budget: 40 bytes for the scalar fields plus VHelper's
         * sizes for the date and the three strings. An element must give the same count when added
         * and when removed, so these fields must not change while it sits in the cache.
         */
        protected int getByteCount() {
            int lSize = 5*8;
            lSize += VHelper.ByteSizeOf( mUpdateDate );
            lSize += VHelper.ByteSizeOf( mStringId );
            lSize += VHelper.ByteSizeOf( mFileName );
            lSize += VHelper.ByteSizeOf( mFilePath );
            return lSize;
        }
    };

    // Describes an element to load; subclasses provide the URLs and build the element from the stream.
    public static class LoadingInfo {
        public enum SavingMode {
            SAVE_AFTER_DOWNLOADING,
            DO_NOT_SAVE
        }

        /**
         * Chosen by getElement and switched to FROM_WEB after a failed attempt. mFilePath stays
         * empty without a file cache, which turns off saving downloads.
         */
        private int mSource;
        private String mFileName = "";
        private String mFilePath = "";
        private Calendar mUpdateDate = null;
        private SavingMode mSavingMode = SavingMode.SAVE_AFTER_DOWNLOADING;

        /**
         * Default hooks: with no new URL the task's loop never runs, even for a cached file, and a
         * null element is published, so subclasses override these to load anything.
         */
        public boolean haveNewUrlInBackground() { return false; }
        public String getNewUrlInBackground() { return ""; }
        public void addFailedUrlInBackground(String pFailedUrl) {}
        public String getStringId() { return ""; }

        /**
         * Builds the element from the stream; the stream is null for placeholders and after a
         * failed fetch, and the element counts as loaded only if it is non-null with mLoaded true.
         */
        protected LoadedElement onCreateElementInBackground(InputStream pStream) { return null; }

        protected void setFileName(String pFileName) {
            setFileName(pFileName, SavingMode.SAVE_AFTER_DOWNLOADING);
        }

        protected void setFileName(String pFileName, SavingMode pSavingMode) {
            mFileName = pFileName;
            mSavingMode = pSavingMode;
        }

        protected String getFileName(String pFileName) { return mFileName; }

        /**
         * Used by getElement with a null stream and pInLoading true to make the placeholder, and
         * by the task with real data. It closes the stream itself, so the hook must read
         * everything it needs before returning.
         */
        private LoadedElement createElementInBackground(InputStream pStream, boolean pInLoading) {
            LoadedElement lElem = onCreateElementInBackground(pStream);
            if( lElem != null ) {
                lElem.mIsInLoading = pInLoading;
            }
            if( pStream != null ) {
                try {
                    pStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return lElem;
        }
    }

    /**
     * Called on the main thread from onProgressUpdate with the final element, which may be null or
     * not loaded when every attempt failed.
     */
    public interface UpdateListener {
        abstract public void onUpdate(LoadedElement pElem);
    }

    /**
     * Tasks started and not finished: raised in execute, lowered in onPostExecute or when
     * execution is rejected.
     */
    private static int sTaskNumber = 0;
    /**
     * Tasks start while the count does not exceed the limit, so one more than the limit can run:
     * with a limit of 4, tasks start at counts 0 to 4 and the count reaches 5.
     */
    private static int sTaskNumberLimit = 0;
    private static boolean sTaskNumberLimitInitialized = false;

    /**
     * Access ordered (third argument true): put and get move an id to the end, and onPostExecute
     * starts the last one, so the newest or most recently requested waiting id goes first.
     */
    private static LinkedHashMap<String, VLoadingTask> sLoadingTaskInWaiting = new LinkedHashMap<String, VLoadingTask>(12, 1.0f, true);
    /**
     * Listeners per id still loading or queued; an entry here means the id is not yet loaded, even
     * when its list is empty.
     */
    private static final Map<String, Vector<UpdateListener>> sStringToListeners = new HashMap<String, Vector<UpdateListener> >();
    /**
     * Byte budget for the elements of all instances, recomputed by EvaluateCacheMemSize under heap
     * pressure.
     */
    private static int sMaxCacheMemSize = 100*1024*1024;
    private static int sCurrentCacheMemSize = 0;
    /**
     * Countdown to the next memory check; starting at 0 makes the first addition check, and every
     * tenth one after that.
     */
    private static int sAddingCount = 0;
    /**
     * Shared element cache, access ordered so iteration runs from least to most recently used; get
     * moves an id to the end, containsKey does not.
     */
    private static final LinkedHashMap<String, LoadedElement> sStringIdToElem = new LinkedHashMap<String, LoadedElement>(12, 1.0f, true);
    /**
     * Ids each live instance added; an instance's key exists only between its constructor and
     * finalize.
     */
    private static final HashMap<VLoadingManager, Set<String> > sLoadingManagerToStringId = new HashMap<>();

    /**
     * Inner class so onProgressUpdate can reach the owning instance's file cache manager.
     */
    private class VLoadingTask extends AsyncTask<LoadingInfo, LoadedElement, Void> {
        private LoadingInfo mInfo;

        public VLoadingTask(LoadingInfo pInfo) { mInfo = pInfo; }
        /**
         * Counts the task before starting it and always passes the single stored info, so
         * doInBackground sees one entry. As AsyncTask requires, this must be called on the main
         * thread.
         */
        public AsyncTask<LoadingInfo, LoadedElement, Void> execute() {
            sTaskNumber++;
            return super.execute(mInfo);
        }

        @Override
        protected Void doInBackground(LoadingInfo... pInfoList) {
            int lListCount = pInfoList.length;
            for( int lListIt = 0; lListIt < lListCount; lListIt++ )
            {
                LoadingInfo lInfo = pInfoList[lListIt];
                LoadedElement lElem = null;
                boolean lLoaded = false;
                // Loops until an element loads or the info reports no more URLs. Example: with
                // source FROM_FILE and a corrupt file, the pass fails, the file is deleted and the
                // source becomes FROM_WEB, so the next pass downloads from the next URL.
                while( lInfo.haveNewUrlInBackground() && (! lLoaded) ) {
                    InputStream lStream = null;
                    boolean lSaved = false;
                    Calendar lCalendar = null;
                    String lUrlString = null;

                    // A fetch that throws leaves the stream null, so the hook receives null and
                    // the URL is reported as failed if no element loads.
                    if( lInfo.mSource == LoadedElement.FROM_WEB ) {
                        lUrlString = lInfo.getNewUrlInBackground();
                        try {
                            URL lUrl = new URL(lUrlString);
                            lCalendar = Calendar.getInstance();
                            lStream = (InputStream) lUrl.getContent();
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                        }
                    }

                    // Downloaded data is written to the cache file first and then read back from
                    // it; the original stream is consumed by SaveFile. Without a file cache there
                    // is no path, and the stream is read directly.
                    if( lStream != null && lInfo.mSavingMode == LoadingInfo.SavingMode.SAVE_AFTER_DOWNLOADING && lInfo.mFilePath.length() != 0 ) {
                        lSaved = VHelper.SaveFile(lInfo.mFilePath, lStream);
                        lStream = null;
                    }

                    // Reads back the file just written, or the cached file for FROM_FILE. A web
                    // pass whose save failed reaches the hook with a null stream, because the
                    // download stream was already consumed.
                    if( lSaved || lInfo.mSource == LoadedElement.FROM_FILE ) {
                        File lFile = new File(lInfo.mFilePath);
                        try {
                            lStream = new FileInputStream(lFile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }

                    lElem = lInfo.createElementInBackground(lStream, false);
                    lLoaded = lElem != null && lElem.mLoaded;
                    // On failure the file at the path is deleted, whether cached or just written,
                    // so a bad copy is not read again; later passes go to the web.
                    if( ! lLoaded ) {
                        File lFile = new File(lInfo.mFilePath);
                        lFile.delete();

                        if( lInfo.mSource == LoadedElement.FROM_WEB ) {
                            Log.d("vvv", "Failed to load from: " + lUrlString);
                            lInfo.addFailedUrlInBackground(lUrlString);
                        }

                        lInfo.mSource = LoadedElement.FROM_WEB;
                    }
                    else if( lSaved ) {
                        lElem.mSource = LoadedElement.FROM_WEB;
                        lElem.mUpdateDate = lCalendar;
                        lElem.mSaved = true;
                    }
                    else
                    {
                        lElem.mSource = LoadedElement.FROM_FILE;
                        lElem.mUpdateDate = lInfo.mUpdateDate;
                    }
                }
                // Published once per info after the loop, with the last attempt's element, so
                // listeners also hear of failures.
                this.publishProgress(lElem);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(LoadedElement... pElems) {
            for(int lIt = 0; lIt < pElems.length; lIt++ ) {
                LoadedElement lElem = pElems[lIt];
                // A subclass may build no element when no URL gave one; the id then comes from
                // the task's info, so its listeners are still told and released.
                String lStringId = lElem != null ? lElem.getStringId() : mInfo.getStringId();

                // Runs on the main thread. A freshly saved file is recorded with its date in the
                // file cache index, which is then written out.
                if( lElem != null && lElem.mSaved && mFileCacheManager != null ) {
                    mFileCacheManager.addFileName(lElem.mFileName, lElem.mUpdateDate);
                    mFileCacheManager.saveFile();
                }
                // Removing the listener list is what turns the id from being loaded into loaded
                // for ElementIsLoaded.
                Vector<UpdateListener> lListeners = sStringToListeners.remove(lStringId);

                if( lListeners != null ) {
                    // Replaces the placeholder; when every listener was cancelled the list is
                    // empty but present, so the result is still cached and nobody is told.
                    addLoadedElement(lStringId, lElem);
                    Iterator<UpdateListener> lListenerIt = lListeners.iterator();
                    while (lListenerIt.hasNext()) {
                        UpdateListener lListener = lListenerIt.next();
                        lListener.onUpdate(lElem);
                    }
                } else {
                    Log.e("vvv", "VLoadingManager: Avoid crash that should be never happen, sStringToListeners do not containts: " + lStringId);
                }
            }
        }

        @Override
        protected void onPostExecute(Void pResult) {
            sTaskNumber--;
            while( sTaskNumber <= sTaskNumberLimit && ! sLoadingTaskInWaiting.isEmpty() ) {
                // The keys are copied only to read the last one, which is the most recently queued
                // or requested id. execute raises the count again, so the loop stops once the
                // limit is passed.
                Vector<String> lVector = new Vector<String>(sLoadingTaskInWaiting.keySet());
                String lStringId = lVector.lastElement();
                VLoadingTask lTask = sLoadingTaskInWaiting.remove(lStringId);
                lTask.execute();
            }
        }
    };

    /**
     * Null for instances built without a file directory: nothing is read from or saved to disk,
     * and every load goes to the web.
     */
    private VFileCacheManager mFileCacheManager = null;

    /**
     * Each constructor registers the instance; without that entry addLoadedElement discards its
     * results.
     */
    public VLoadingManager()
    {
        InitTaskNumberLimit();
        mFileCacheManager = null;
        sLoadingManagerToStringId.put(this, new HashSet<String>() );
    }

    public VLoadingManager(File pFileDir, String pFileName, int pMaxFileCacheSize, int pLifeSpanInDays, String pObsoleteDate)
    {
        InitTaskNumberLimit();
            mFileCacheManager = new VFileCacheManager(pFileDir, pFileName, pMaxFileCacheSize, pLifeSpanInDays, pObsoleteDate );
        sLoadingManagerToStringId.put(this, new HashSet<String>() );
    }

    /**
     * Unregisters the instance so late results from its tasks are dropped, and releases its file
     * cache. Its elements stay in the shared cache until some instance's emptyCache sweeps out ids
     * that have no owner.
     */
    @Override
    public void finalize() {
        sLoadingManagerToStringId.remove(this);
        if( mFileCacheManager != null ) {
            mFileCacheManager.finalize();
            mFileCacheManager = null;
        }
    }

    public void saveCache() {
        if( mFileCacheManager != null ) { mFileCacheManager.saveFile(); }
    }

    public void setMaxFileCacheSize( int pMaxFileCacheSize ) {
        if( mFileCacheManager != null ) { mFileCacheManager.setMaxCacheSize( pMaxFileCacheSize ); }
    }

    /**
     * The file cache drops files expired by the new life span. This instance's memory elements
     * read from those files go too, while elements from the web stay. The id set is copied because
     * RemoveLoadedElement edits it during the loop.
     */
    public void setLifeSpanInDays( int pLifeSpanInDays ) {
        if( mFileCacheManager != null ) {
            Set<String> lRemovedFileNames =  mFileCacheManager.setLifeSpanInDays( pLifeSpanInDays );
            Set<String> lStringIdSet = new HashSet<String>( sLoadingManagerToStringId.get(this) );
            for( Iterator<String> lIt = lStringIdSet.iterator(); lIt.hasNext(); ) {
                String lStringId = lIt.next();
                LoadedElement lElem = sStringIdToElem.get(lStringId);
                if( lElem != null && lElem.getSource() == LoadedElement.FROM_FILE && lRemovedFileNames.contains(lElem.mFileName))
                {
                    RemoveLoadedElement(lElem.getStringId());
                }
            }
        }
    }

    /**
     * Clears the disk cache and drops this instance's elements, though RemoveLoadedElement keeps
     * any still being loaded. It then drops ids that no live instance lists, such as those of
     * finalized instances.
     */
    public void emptyCache() {
        if( mFileCacheManager != null ) { mFileCacheManager.emptyCache(); }

        Set<String> lStringIdSet = new HashSet<String>( sLoadingManagerToStringId.get(this) );
        for( Iterator<String> lIt = lStringIdSet.iterator(); lIt.hasNext(); ) {
            LoadedElement lElem = sStringIdToElem.get(lIt.next());
            if( lElem != null ) { RemoveLoadedElement(lElem.getStringId()); }
        }

        for( Iterator<String> lIt = new HashSet<String>(sStringIdToElem.keySet()).iterator(); lIt.hasNext(); ) {
            boolean lHasAnOwner = false;
            String lStringId = lIt.next();
            for( Iterator<Set<String>> lStringIdSetIt = sLoadingManagerToStringId.values().iterator(); lStringIdSetIt.hasNext() && ! lHasAnOwner; ) {
                if( lStringIdSetIt.next().contains(lStringId) ) { lHasAnOwner = true; }
            }
            if(! lHasAnOwner) { RemoveLoadedElement(lStringId); }
        }
    }

    /**
     * One result per info, in order, each from getElement with the same listener and threshold.
     */
    public Vector<LoadedElement> getElements(UpdateListener pListener, Vector<LoadingInfo> pInfoList, Calendar pCalendar) {
        Vector<LoadedElement> lElements = new Vector<LoadedElement>();

        Iterator<LoadingInfo> lIt = pInfoList.iterator();
        while( lIt.hasNext() ) {
            LoadingInfo lInfo = lIt.next();
            lElements.add(getElement(pListener, lInfo, pCalendar));
        }

        return lElements;
    }

    public LoadedElement getElement(UpdateListener pListener, LoadingInfo pLoadingInfo) {
        return getElement(pListener, pLoadingInfo, null);
    }

    /**
     * Returns at once with the loaded element, the placeholder while loading, or null if the task
     * was rejected; the listener hears of the final element later. A non-null pCalendar acts as a
     * freshness threshold: a loaded memory element or disk file dated before it, or without a
     * date, is dropped and loaded again. Example: an element updated at 9:00 with a threshold of
     * 10:00 is removed, and a new task starts.
     */
    public LoadedElement getElement(UpdateListener pListener, LoadingInfo pLoadingInfo, Calendar pCalendar) {
        String lStringId = pLoadingInfo.getStringId();

        if( pCalendar != null ) {
            Calendar lUpdateDate = null;

            if( sStringIdToElem.containsKey(lStringId) ) {
                lUpdateDate = sStringIdToElem.get(lStringId).getUpdateDate();
            }

            // Only loaded elements are dropped; a placeholder keeps its task.
            if( ElementIsLoaded(lStringId) && (lUpdateDate == null || lUpdateDate.before(pCalendar)) ) {
                RemoveLoadedElement(lStringId);
            }

            if( mFileCacheManager != null && mFileCacheManager.contains(pLoadingInfo.mFileName) ) {
                Calendar lUpdateDateOfFile = mFileCacheManager.getUpdateDate(pLoadingInfo.mFileName);
                if( lUpdateDateOfFile == null || lUpdateDateOfFile.before(pCalendar) ) {
                    mFileCacheManager.removeCacheFileInfo(pLoadingInfo.mFileName, true);
                }
            }
        }

        if( ! sStringIdToElem.containsKey(lStringId) ) {
            // The placeholder, even a null one, marks the id as present, so repeated calls start
            // no second task.
            addLoadedElement( lStringId, pLoadingInfo.createElementInBackground( null, true));


            if( ! sStringToListeners.containsKey(lStringId) ) {
                sStringToListeners.put(lStringId, new Vector<UpdateListener>());
            }

            sStringToListeners.get(lStringId).add(pListener);

            // A file known to the cache is read from disk with its recorded date; otherwise the
            // task downloads.
            if( mFileCacheManager != null && mFileCacheManager.contains( pLoadingInfo.mFileName ) ) {
                pLoadingInfo.mSource = LoadedElement.FROM_FILE;
                pLoadingInfo.mUpdateDate = mFileCacheManager.getUpdateDate(pLoadingInfo.mFileName);
            }
            else {
                pLoadingInfo.mSource = LoadedElement.FROM_WEB;
            }

            if( mFileCacheManager != null ) {
                // The path is set for web loads too, so a download can be saved there.
                pLoadingInfo.mFilePath = mFileCacheManager.makeFile(pLoadingInfo.mFileName).getPath();
            }

            VLoadingTask lTask = new VLoadingTask(pLoadingInfo);
            // Over the limit, the task waits in the queue until onPostExecute of a finishing task
            // starts it.
            if( sTaskNumber > sTaskNumberLimit ) {
                sLoadingTaskInWaiting.put(lStringId, lTask);
            }
            else {
                try {
                    lTask.execute();
                }
                catch(RejectedExecutionException e )
                {
                    Log.e("vvv", "Task execution faild: " + lStringId );
                    // Rolls back the count, listeners and placeholder so a later call can try
                    // again. The listeners go first, or the id still counts as being loaded.
                    sTaskNumber--;
                    sStringToListeners.remove( lStringId );
                    RemoveLoadedElement( lStringId );
                }
            }
        }
        else if( sStringToListeners.containsKey(lStringId) && ! sStringToListeners.get(lStringId).contains(pListener) ) {
            // Still loading, though every listener may have been cancelled: the caller is told too.
            sStringToListeners.get(lStringId).add(pListener);
        }

        // The lookup moves a queued task for this id to the end of the access-ordered queue, so it
        // is started next.
        VLoadingTask lTask = sLoadingTaskInWaiting.get(lStringId);
        LoadedElement lElement = sStringIdToElem.get(lStringId);

        return lElement;
    }

    /**
     * Removes the listener from every id that currently has a listener list.
     */
    static public void CancelAllElementRequestOf( UpdateListener pListener )
    {
        Set<String> lStringIdList = new HashSet<String>( sStringToListeners.keySet() );
        CancelAllElementRequestOf(pListener, lStringIdList);
    }

    /**
     * Each id given must have a listener list, since the list is dereferenced directly. An emptied
     * list removes a queued id together with its task; for a running id RemoveLoadedElement
     * refuses, so the empty list stays and the result is cached when it arrives.
     */
    static public void CancelAllElementRequestOf( UpdateListener pListener, Set<String> pStringIds )
    {
        Iterator<String> lIt = pStringIds.iterator();
        while( lIt.hasNext() ) {
            String lStringId = lIt.next();
            Vector<UpdateListener> lListenerList = sStringToListeners.get(lStringId);
            lListenerList.remove(pListener);
            if( lListenerList.isEmpty() ) { RemoveLoadedElement( lStringId ); }
        }
    }

    private void addLoadedElement( String pStringId, LoadedElement pElem ) {
        // An instance that was already finalized keeps nothing: the id is removed instead of
        // stored.
        if( !  sLoadingManagerToStringId.containsKey(this) ) {
            RemoveLoadedElement(pStringId);
        }
        else {
            // The element replaces any placeholder stored for the same id, so its size goes.
            LoadedElement lReplaced = sStringIdToElem.put(pStringId, pElem);
            if( lReplaced != null ) {
                sCurrentCacheMemSize -= lReplaced.getByteCount();
            }
            if( pElem != null ) {
                sCurrentCacheMemSize += pElem.getByteCount();
            }
            sLoadingManagerToStringId.get(this).add(pStringId);

            boolean lMaxSizeChanged = false;
            // Every tenth addition re-evaluates the budget against the heap.
            sAddingCount--;
            if( sAddingCount <= 0 ) {
                sAddingCount = 10;
                lMaxSizeChanged = EvaluateCacheMemSize();
            }

            // Evicts loaded elements from the least recently used onward, across all instances,
            // until the cache is back under budget; placeholders are skipped.
            if (sCurrentCacheMemSize > sMaxCacheMemSize) {
                Vector<String> lKeySet = new Vector<String>(sStringIdToElem.keySet());
                Iterator<String> lIt = lKeySet.iterator();
                while (sCurrentCacheMemSize > sMaxCacheMemSize && lIt.hasNext()) {
                    String lStringId = lIt.next();
                    if (ElementIsLoaded(lStringId)) {
                        RemoveLoadedElement(lStringId);
                    }
                }
            }

            // A recomputed budget also requests a garbage collection.
            if (lMaxSizeChanged) {
                System.gc();
            }
        }
    }

    /**
     * When used heap exceeds 75% of the maximum, sets the budget to the cache size minus the use
     * above 70%. Example: with 256 MiB max and 200 MiB used (over 192), the excess above 179.2 MiB
     * is 20.8 MiB, so a 50 MiB cache gets a 29.2 MiB budget. If the excess exceeds the cache, the
     * budget goes negative and every loaded element becomes evictable.
     */
    static private boolean EvaluateCacheMemSize() {
        long lTotalMemory = Runtime.getRuntime().totalMemory();
        long lFreeMemory = Runtime.getRuntime().freeMemory();
        long lMaxMemory = Runtime.getRuntime().maxMemory();
        long lUsedMemory = lTotalMemory - lFreeMemory;
        boolean lResult = false;
        if( lUsedMemory > lMaxMemory * 0.75 ) {
            int lNewCacheSize = sCurrentCacheMemSize - (int)(lUsedMemory - lMaxMemory*0.7);
            String lMessage = String.format(Locale.getDefault(), "VLoadingManager: Redefine the cache from %d Kio to %d Kio.", (sMaxCacheMemSize/1024), (lNewCacheSize/1024));
            Log.i("vvv", lMessage);
            sMaxCacheMemSize = lNewCacheSize;
            lResult = true;
        }

        return lResult;
    }

    /**
     * Refuses, returning false, while a task is running for the id. Otherwise it removes the
     * element and its size, unlists the id from every instance, and for a queued id drops the task
     * and its listeners so the id no longer reads as loading.
     */
    static private boolean RemoveLoadedElement(String pStringId) {
        boolean lResult;

        if( ElementIsBeingLoaded(pStringId) ) {
            lResult = false;
        }
        else {
            LoadedElement lElem = sStringIdToElem.remove(pStringId);
            if( lElem != null ) { sCurrentCacheMemSize -= lElem.getByteCount(); }

            for( Iterator<Set<String>> lStringIdSetIt = sLoadingManagerToStringId.values().iterator(); lStringIdSetIt.hasNext(); ) {
                Set<String> lStringIdSet = lStringIdSetIt.next();
                lStringIdSet.remove(pStringId);
            }

            VLoadingTask lTask = sLoadingTaskInWaiting.remove(pStringId);

            if (lTask != null) {
                sStringToListeners.remove(pStringId);
            }
            lResult = true;
        }

        return lResult;
    }

    /**
     * Present in the cache with no listener list, meaning its task has published.
     */
    static private boolean ElementIsLoaded( String  pStringId ) {
        return sStringIdToElem.containsKey(pStringId) && ! sStringToListeners.containsKey(pStringId);
    }

    static private boolean ElementIsWaitingToBeLoaded( String pStringId ) {
        return sLoadingTaskInWaiting.containsKey(pStringId);
    }

    /**
     * Has listeners but no queued task, so its task is running.
     */
    static private boolean ElementIsBeingLoaded( String pStringId ) {
        return sStringToListeners.containsKey(pStringId) && ! sLoadingTaskInWaiting.containsKey(pStringId);
    }

    /**
     * Runs once per process, from the first constructor; the limit is the processor count, with a
     * minimum of 1.
     */
    static private void InitTaskNumberLimit() {
        if( ! sTaskNumberLimitInitialized ) {
            sTaskNumberLimitInitialized = true;

            sTaskNumberLimit = Runtime.getRuntime().availableProcessors();
            if( sTaskNumberLimit < 1 ) { sTaskNumberLimit = 1; }
            Log.i( "vvv", "VLoadingManager: sTaskNumberLimit = " + sTaskNumberLimit );
        }
    }
};
