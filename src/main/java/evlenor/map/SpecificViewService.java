package evlenor.map;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import evlenor.utils.EasyBinderFragment;

/**
 * This is a service to collect a list of SpecificNodeFragment classes, each one giving a different view of a node. New ones are added with addSpecificNodeFragmentClass().
 */
public class SpecificViewService extends Service
{
    /**
     * The class for binding with an activity.
     */
    public class SpecificViewServiceBinder extends Binder
    {
        /**
         * This returns the running service itself, so it works only for clients in the same
         * process.
         */
        public SpecificViewService getService()
        {
            return SpecificViewService.this;
        }
    }


    // The family of specific views of a node :
    @SuppressWarnings("EmptyMethod")
    public static class SpecificNodeFragment extends EasyBinderFragment
    {
        /**
         * The listener to changes for MapFragment that contain them.
         */
        public interface Listener
        {
            void onTitleChanged(String pTitle);
            void onSubtitleChanged(String pSubtitle);
        }

        // The list of corresponding lite SpecificNodeView :
        private final List<LiteSpecificNodeView> mLiteViews = new Vector<LiteSpecificNodeView>();


        @Override
        public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
        {
            // createSpecificNodeFragments adds fragments with no container id, so they arrive here
            // with a null container and stay without a view.
            View lView = null;

            // We create a view only if request by the container :
            if (pContainer != null)
                lView = onCreateSpecificNodeView(pInflater, pContainer, pSavedInstanceState);
            return lView;
        }


        /*
         * (non-Javadoc)
         * @see java.lang.Object#finalize().
         */
        @Override
        public void finalize()
        {
            // We remove all remaining lite views :
            final Vector<LiteSpecificNodeView> lLiteViews = new Vector<LiteSpecificNodeView>(mLiteViews);
            // The list is copied first because removeLiteSpecificNodeView removes from mLiteViews.
            // Iterating the live Vector would throw ConcurrentModificationException.
            for(LiteSpecificNodeView lView : lLiteViews)
                removeLiteSpecificNodeView(lView);
        }

        /**
         * Used by subclasses to instantiate their view.
         * @param pInflater The inflater.
         * @param pContainer The container.
         * @param pSavedInstanceState The saved state.
         * @return The view corresponding tot the class.
         */
        public View onCreateSpecificNodeView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
        {return null;}

        /**
         * @return The name of this class to be displayed to user.
         */
        public String getName(){return "";}

        /**
         * Set the listener to captate changes.
         * @param pListener The listener to add.
         */
        public void setLitener(Listener pListener) {}

        /**
         * Set a element as the new one to be considered.
         * @param pElement The new OsmElement.
         * @param pNodes The corresponding nodes.
         */
        @SuppressWarnings("UnusedParameters")
        public boolean setOsmElement(OsmElement pElement, Map<Long, Node> pNodes){return false;}

        /**
         * Refresh the component.
         * @param pRefTime The reference time.
         */
        @SuppressWarnings("UnusedParameters")
        public void refresh(Calendar pRefTime) {}

        /**
         * Add a LiteSpecificNodeView corresponding to the type of this SpecificNodeFragment.
         */
        public LiteSpecificNodeView createLiteSpecificNodeView()
        {
            // This is a subclass hook. A null result means the type offers no lite view, and
            // nothing is recorded.
            LiteSpecificNodeView lView = onCreateLiteSpecificNodeView();
            if (lView != null)
            {
                // The back link lets the lite view delegate osmElementIsValid to this fragment.
                lView.setSpecificNodeFragment(this);
                mLiteViews.add(lView);
            }
            return lView;
        }

        /**
         * Remove a LiteSpecificNodeView from the list.
         * @param pView The view to remove.
         */
        public void removeLiteSpecificNodeView(LiteSpecificNodeView pView)
        {
            // The hook runs while the view is still linked and listed. Once unlinked, the view's
            // osmElementIsValid returns false.
            onRemoveLiteSpecificNodeView(pView);
            mLiteViews.remove(pView);
            pView.setSpecificNodeFragment(null);
        }

        /**
         * To inform if a OsmElement can be considered as valid.
         */
        @SuppressWarnings("UnusedParameters")
        public boolean osmElementIsValid(OsmElement pOsmElement){return false;}

        /**
         * @return The list o corresponding lite views.
         */
        protected List<LiteSpecificNodeView> getLiteSpecificNodeViews()
        {
            // This returns the live list, not a copy. Adding to it bypasses the back link set in
            // createLiteSpecificNodeView.
            return mLiteViews;
        }

        /**
         * Create a new corresponding view.
         */
        protected LiteSpecificNodeView onCreateLiteSpecificNodeView() {return null;}

        /**
         * Remove some stuffs before letting a corresponding LiteSpecificNodeView to be destroyed.
         * @param pView The view that will be removed.
         */
        @SuppressWarnings("UnusedParameters")
        protected void onRemoveLiteSpecificNodeView(LiteSpecificNodeView pView) {}
    }

    public static class LiteSpecificNodeView extends RelativeLayout
    {
        /**
         * The listener for this class.
         */
        public interface Listener
        {
            /**
             * Called when a loading is in progress or has just finished.
             * @param pView The synchronized view.
             * @param pIsLoading True if loading asynchronously.
             */
            void onLoadingStateChanged(View pView, boolean pIsLoading);

            /**
             * To inform the refresh must be enabled or disabled.
             * @param pView The concerned view.
             * @param pEnable True to enable the refresh Action.
             */
            void onRefreshEnableChanged(View pView, boolean pEnable);
        }

        // The listener :
        protected Listener mListener = null;
        // This fragment the specific one that will refresh (at its time) the view :
        private SpecificNodeFragment mSpecificNodeFragment = null;

        public LiteSpecificNodeView(Context pContext)
        {
            super(pContext);
        }

        /**
         * The two-argument constructor is the one used when the view is inflated from XML.
         */
        public LiteSpecificNodeView(Context pContext, AttributeSet pAttrs)
        {
            super(pContext, pAttrs);
        }

        public LiteSpecificNodeView(Context pContext, AttributeSet pAttrs, int pDefStyle)
        {
            super(pContext, pAttrs, pDefStyle);
        }

        /*
         * (non-Javadoc)
         * @see java.lang.Object#finalize().
         */
        @Override
        public void finalize()
        {
            mSpecificNodeFragment = null;
            mListener = null;
        }

        public boolean setOsmElement(@SuppressWarnings("UnusedParameters") OsmElement pOsmElement)
        {
            return false;
        }

        /**
         * To inform if a OsmElement can be considered as valid. The real validation is done by the corresponding Fragment.
         */
        public boolean osmElementIsValid(OsmElement pOsmElement)
        {
            // A detached view always reports its element as invalid.
            return (mSpecificNodeFragment == null) ? false : mSpecificNodeFragment.osmElementIsValid(pOsmElement);
        }


        public void refresh() {}

        /**
         * @return The corresponding SpecificNodeFragment.
         */
        public SpecificNodeFragment getSpecificNodeFragment()
        {
            return mSpecificNodeFragment;
        }

        /**
         * Set a lisener for the monitor the state of children
         * @param pListener The listener to set.
         */
        public void setLitener(Listener pListener)
        {
            mListener = pListener;
        }

        /**
         * Set the corresponding SpecificNodeFragment.
         * @param pFagment The fragment, or null to detach.
         */
        protected void setSpecificNodeFragment(SpecificNodeFragment pFagment)
        {
            mSpecificNodeFragment = pFagment;
        }
    }


    /**
     * This is a listener to be noted about the changes on the global list of SpecificNodeFragment.
     */
    public interface Listener
    {
        /**
         * Called when something change the global list of SpecificNodeFragment.
         */
        void onSpecificNodeFragmentsChanged(SpecificViewService pService);
    }

    // The binder :
    private final IBinder mBinder = new SpecificViewServiceBinder();

    // The list of class elements :
    private final List<Class<?>> mFragmentClassList = new Vector<Class<?>>();
    // The listener :
    private final List<Listener> mListeners = new Vector<Listener>();

    /**
     * Every client receives the same binder.
     */
    @Override
    public IBinder onBind(Intent pIntent)
    {
        return mBinder;
    }


    /**
     * Add a new SpecificNodeFragment class and notify the observers.
     * @param pClass The class of the SpecificNodeFragment (must be a subclass) to ve added.
     */
    public void addSpecificNodeFragmentClass(Class<?> pClass)
    {
        // There is no duplicate check: a class added twice is listed, and instantiated, twice.
        // Listeners are called synchronously on the caller's thread.
        mFragmentClassList.add(pClass);

        // We notify all clients, for instance theses who need to show their corresponding views :
        for (Listener lListener : mListeners)
            lListener.onSpecificNodeFragmentsChanged(this);
    }

    /**
     * @return The list of SpecificNodeFragment classes.
     */
    public List<Class<?>> getSpecificNodeFragmentClassList()
    {
        // This returns the live list, not a copy.
        return mFragmentClassList;
    }

    /**
     * Instantiate the corresponding fragment from their class. We also add TAG to the FragmentManager.
     * @param pFragmentManager The corresponding FragmentManager.
     * @return The list of created fragment.
     */
    public List<SpecificNodeFragment> createSpecificNodeFragments(FragmentManager pFragmentManager)
    {
        // The vector if the list of fragments that we want to create :
        Vector<SpecificNodeFragment> lFragments = new Vector<SpecificNodeFragment>();
        // All removals and additions go into one transaction. commit() at the end only schedules
        // it, so the fragments are attached after this method returns.
        FragmentTransaction lTransaction = pFragmentManager.beginTransaction();
        for (Class<?> lClass : mFragmentClassList)
        {
            // We build the tag to identify easily the current fragment and avoid to instantiate two fragments of the same type :
            String lClassName = lClass.getName();
            try
            {
                // If a previous fragment of the same class already exist, we remove it and build a new one to avoid to have duplicated fragment for this TAG :
                Fragment lFragmentToRemove = pFragmentManager.findFragmentByTag(lClassName);
                if (lFragmentToRemove != null)
                    lTransaction.remove(lFragmentToRemove);

                // newInstance() needs an accessible no-argument constructor; otherwise the
                // exceptions below are logged and the class is skipped. A class that is not a
                // SpecificNodeFragment throws ClassCastException, which is not caught here.
                SpecificNodeFragment lFragment = (SpecificNodeFragment)lClass.newInstance();
                if (lFragment != null)
                {
                    lFragments.add(lFragment);
                    lTransaction.add(lFragment, lClassName);

                }
                else
                    Log.w("vvv", "SpecificViewService.createSpecificNodeFragments(): It is not a SpecificNodeFragment.");
            }
            catch (java.lang.InstantiationException pException)
            {
                Log.w("vvv", "SpecificViewService.createSpecificNodeFragments(): newInstance() failed.");
                pException.printStackTrace();
            }
            catch (IllegalAccessException pException)
            {
                Log.w("vvv", "SpecificViewService.createSpecificNodeFragments(): newInstance() failed.");
                pException.printStackTrace();
            }
        }
        lTransaction.commit();
        return lFragments;
    }

    /**
     * Remove an entire list of specific fragment.
     * @param pFragments The list to remove.
     * @param pFragmentManager The corresponding manager.
     */
    public void removeSpecificNodeFragments(List<SpecificNodeFragment> pFragments, FragmentManager pFragmentManager)
    {
        // Only the given fragments are removed, in one transaction. Their lite views are left
        // untouched.
        FragmentTransaction lTransaction = pFragmentManager.beginTransaction();
        for(SpecificNodeFragment lFragment : pFragments)
            lTransaction.remove(lFragment);
        lTransaction.commit();
    }

    /**
     * Register a listener.
     * @param pListener The listener to be added.
     */
    public void addListener(Listener pListener)
    {
        // There is no duplicate check, so a listener added twice is notified twice.
        mListeners.add(pListener);
    }

    /**
     * Remove a listener. Will no longer captate the changes.
     * @param pListener The listener to remove.
     */
    public void removeListener(Listener pListener)
    {
        // Only the first occurrence is removed.
        mListeners.remove(pListener);
    }
}
