package evlenor.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.settings.SettingsActivity;

public class SearchFragment extends VDepBoardActivity.DrawerFragment
{
    // For the services binding :
    private VOsmDataManager mOsmDataMan = null;
    private VBookmarkService mBookmarkService = null;


    // The currently displayed list :
    private OsmElemListFragment mOsmElemListFragment = null;
    // The query string :
    private String mCurrentQuery = "";
    private String mRequestedQuery = "";
    // The expected data stream stringId :
    private String mWaitedStringId = "";
    // A comparator :
    private final Comparator<OsmElement> mComparator = new VHelper.OsmElemNameComparator();
    // A list of accent paired with their possibel replacement :
    private final List<Pair<String,String>> mAccentList = new ArrayList<Pair<String, String>>();


    @SuppressLint("DefaultLocale")
    private SearchView.OnQueryTextListener mListenerToSearch = new SearchView.OnQueryTextListener()
            {
        @Override
        public boolean onQueryTextChange(String pNameOrRef)
        {
            // The typed text is only remembered here, so that onCreateOptionsMenu can put it back
            // when the menu is rebuilt. No request is sent until the text is submitted.
            mCurrentQuery = pNameOrRef;
            // Returning false leaves SearchView's default handling of text changes in place.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String pNameOrRef)
        {
            // This is kept apart from mCurrentQuery because the status line must quote the
            // submitted text, not whatever is typed afterwards.
            mRequestedQuery = pNameOrRef;
            // The accent table holds only lowercase letters, so lowering first lets uppercase
            // accented letters match too. Example: "École" becomes "école", then
            // "(e|é|è|ê|ë)(c|ç)(o|ó|ò|ô|ö|õ)l(e|é|è|ê|ë)".
            String lNameOrRefLower = pNameOrRef.toLowerCase();
            // We need to replace accent in some coorespondence to have a unaccent regexp. We still need get-like speical characters exlucded.
            String lRegExpName = "";
            for(int lIndex = 0 ; lIndex < lNameOrRefLower.length() ; ++lIndex)
            {
                String lChar = Character.toString(lNameOrRefLower.charAt(lIndex));
                String lValue = lChar;
                // The first group containing the character wins. The groups are disjoint, so their
                // order does not change the result. A character found in no group is copied
                // unchanged.
                for(Pair<String,String> lPair : mAccentList)
                    if (lPair.first.contains(lChar))
                    {
                        lValue = lPair.second;
                        break;
                    }
                lRegExpName += lValue;
            }
            // We search in the overpass API coordinates bbox :
            float lLonLeft = VHelper.GetFloat(getResources(), R.string.bbox_lon_left);
            float lLonRight = VHelper.GetFloat(getResources(), R.string.bbox_lon_right);
            float lLatBottom = VHelper.GetFloat(getResources(), R.string.bbox_lat_bottom);
            float lLatTop = VHelper.GetFloat(getResources(), R.string.bbox_lat_top);

            // The placeholders are substituted by the replaceAll calls below. Overpass bounding
            // boxes are (south,west,north,east), which is why the latitudes and longitudes
            // alternate. Name filters are case-insensitive through ",i", ref filters are not. Each
            // way statement is followed by "(._;node(w););" so the way's nodes are returned as
            // well; updateList needs them to build WayWithNodes. "out body 30" caps the output at
            // 30 elements.
            String lQueryFormat = "(node(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"name\"~\"#NameOrRef\",i][\"operator\"=\"Tisséo\"];node(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"ref\"~\"#NameOrRef\"][\"operator\"=\"Tisséo\"];node(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"name\"~\"#NameOrRef\",i][\"operator\"=\"SNCF\"];node(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"ref\"~\"#NameOrRef\"][\"operator\"=\"SNCF\"];way(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"name\"~\"#NameOrRef\",i][\"operator\"=\"Tisséo\"];(._;node(w););way(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"ref\"~\"#NameOrRef\"][\"operator\"=\"Tisséo\"];(._;node(w););way(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"name\"~\"#NameOrRef\",i][\"operator\"=\"SNCF\"];(._;node(w););way(#LatBottom,#LonLeft,#LatTop,#LonRight)[\"ref\"~\"#NameOrRef\"][\"operator\"=\"SNCF\"];(._;node(w);););out body 30;";
            // The user text is inserted literally, '$' and '\' must not be read as group references,
            // and '\' and '"' are escaped so that the text stays inside the query's string literal :
            String lQuery = lQueryFormat.replaceAll("#NameOrRef", Matcher.quoteReplacement(lRegExpName.replace("\\", "\\\\").replace("\"", "\\\"")));
            // String.valueOf(float) always writes '.' as the decimal separator, whatever the
            // locale, and never produces '$' or '\', so no quoting is needed here.
            lQuery = lQuery.replaceAll("#LonLeft", String.valueOf(lLonLeft));
            lQuery = lQuery.replaceAll("#LonRight", String.valueOf(lLonRight));
            lQuery = lQuery.replaceAll("#LatBottom", String.valueOf(lLatBottom));
            lQuery = lQuery.replaceAll("#LatTop", String.valueOf(lLatTop));

            // Request for the data, the listener is notified of the updates. Before the data
            // service is bound there is nobody to ask, and the submit is ignored :
            VOsmDataManager.LoadedElement lElement = mOsmDataMan == null ? null : mOsmDataMan.requestCustomQuery("OverpassQL", lQuery, mOnUpdateListener, Calendar.getInstance(), false, VLoadingManager.LoadingInfo.SavingMode.DO_NOT_SAVE);

            // Is an element returned :
            if (lElement != null)
            {
                // We wait for this specific one :
                mWaitedStringId = lElement.getStringId();
                // Let's update immediatly :
                updateList(lElement);
            }
            // Returning true marks the submit as handled, so SearchView does not run its own
            // default search action.
            return true;
        }
    };

    /**
     * This receives updates for every request made with it, including earlier submissions.
     * updateList keeps only the one matching mWaitedStringId.
     */
    private VOsmDataManager.OnUpdateListener mOnUpdateListener = new VOsmDataManager.OnUpdateListener()
    {
        @Override
        public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
        {
            // We request to perform the update :
            updateList(pElement);
        }
    };

    /**
     * The listener called when the map icon is clicked on in the search fragment.
     */
    private final View.OnClickListener mListenerToShowMap = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            // Retreive the elem :
            OsmElement lOsmElem = (OsmElement)pView.getTag();
            // An element that is neither a Node nor a Way opens the map with no id extra.
            Intent lIntent = new Intent(getActivity(), MapActivity.class);
            // We insert the appropriate information to show the node on the map :
            if(lOsmElem instanceof Node)
            {
                lIntent.putExtra(MapActivity.sNodeId, lOsmElem.id);
            }
            else if(lOsmElem instanceof Way)
            {
                lIntent.putExtra(MapActivity.sWayId, lOsmElem.id);
            }
            startActivity(lIntent);
        }
    };


    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        Log.d("vvv", "SearchFragment.onCreate()");
        // The binding gives mOsmDataMan, which onQueryTextSubmit uses to send the request.
        addServiceToBind(VDataService.class);
        addServiceToBind(VBookmarkService.class);

    }


    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        View lView = pInflater.inflate(R.layout.search, pContainer, false);
        initialize(lView);
        return lView;
    }

    /**
     * Intentionally empty: this fragment has no overlay to offset.
     */
    @Override
    public void setOverlayMarginTop(int pMarginTop) {}

    @Override
    public void onCreateOptionsMenu(Menu pMenu, MenuInflater pMenuInflater)
    {
        Log.d("vvv", "SearchFragment.onCreateOptionsMenu()");
        pMenuInflater.inflate(R.menu.main_option_menu, pMenu);
        // The refresh button is set invisible for now :
        pMenu.findItem(R.id.menu_item_refresh).setVisible(false);

        // We show the complete search bar :
        final MenuItem lSearchItem = pMenu.findItem(R.id.action_search);
        lSearchItem.setVisible(true);
        SearchView lSearchView = (SearchView) MenuItemCompat.getActionView(lSearchItem);
        lSearchView.setOnQueryTextListener(mListenerToSearch);
        // This keeps the field expanded instead of collapsed to an icon. With the submit button
        // off, the keyboard action is what submits.
        lSearchView.setIconifiedByDefault(false);
        lSearchView.setSubmitButtonEnabled(false);
        String lHint = getResources().getString(R.string.search_exemples);
        // The hint resource is parsed as HTML, so it may contain markup.
        lSearchView.setQueryHint(Html.fromHtml(lHint));
        // We request immediatly the focus to soft the keyboard :
        lSearchView.requestFocus();
        lSearchView.requestFocusFromTouch();
        // false restores the text without submitting it, so rebuilding the menu sends no new
        // request.
        lSearchView.setQuery(mCurrentQuery, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem)
    {
        switch(pItem.getItemId())
        {
            case R.id.menu_item_settings:
                // We launch the settings activity :
                Intent lIntent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(lIntent);
                return true;
            default:
                return super.onOptionsItemSelected(pItem);
        }
    }

    @Override
    protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
    {
        if(pClass.equals(VDataService.class))
        {
            VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pBinder;
            mOsmDataMan = lBinder.getOsmDataMan();
        }
        else if(pClass.equals(VBookmarkService.class))
        {
            VBookmarkService.VBookmarkBinder lBinder = (VBookmarkService.VBookmarkBinder)pBinder;
            mBookmarkService = lBinder.getService();
            // The bookmark service is forwarded only once the list fragment exists.
            if (mOsmElemListFragment != null)
                mOsmElemListFragment.setBookmarkService(mBookmarkService);
        }
    }

    @Override
    protected void onServiceDisconnected(Class<?> pClass)
    {
        if(pClass.equals(VDataService.class))
        {
            mOsmDataMan = null;
        }
        else if(pClass.equals(VBookmarkService.class))
        {
            mBookmarkService = null;
            if (mOsmElemListFragment != null)
                mOsmElemListFragment.setBookmarkService(mBookmarkService);
        }
    }

    @Override
    protected void onUnbindService(Class<?> pClass)
    {
        if(pClass.equals(VDataService.class))
        {
            mOsmDataMan = null;
        }
        else if(pClass.equals(VBookmarkService.class))
        {
            mBookmarkService = null;
            if (mOsmElemListFragment != null)
                mOsmElemListFragment.setBookmarkService(mBookmarkService);
        }
    }

    private void initialize(View pView)
    {
        // Each call appends the pairs again. Since the lookup stops at the first match, the
        // duplicates yield the same regexp.
        if (pView != null)
        {
            // We clear the variousTextView :
            TextView lVariousTextView = (TextView)pView.findViewById(R.id.variousTextView);
            lVariousTextView.setVisibility(View.GONE);
            pView.findViewById(R.id.progressBar).setVisibility(View.GONE);

            // We create a list of accent with their replacements :
            String lAccentedA = "aáàâäãå";
            String lAccentedC = "cç";
            String lAccentedE = "eéèêë";
            String lAccentedI = "iíìîï";
            String lAccentedN = "nñ";
            String lAccentedO = "oóòôöõ";
            String lAccentedU = "uúùûü";
            String lAccentedY = "yýÿ";
            // We also treat space and hyphen as interchangeable :
            String lAccentedHyphen = " -";
            mAccentList.add(MakeAccentPair(lAccentedA));
            mAccentList.add(MakeAccentPair(lAccentedC));
            mAccentList.add(MakeAccentPair(lAccentedE));
            mAccentList.add(MakeAccentPair(lAccentedI));
            mAccentList.add(MakeAccentPair(lAccentedN));
            mAccentList.add(MakeAccentPair(lAccentedO));
            mAccentList.add(MakeAccentPair(lAccentedU));
            mAccentList.add(MakeAccentPair(lAccentedY));
            mAccentList.add(MakeAccentPair(lAccentedHyphen));

            // We initializea  list of possible nodes :
            mOsmElemListFragment = new OsmElemListFragment();
            FragmentTransaction lTransaction = getFragmentManager().beginTransaction();
            lTransaction.add(R.id.nodeListContainer, mOsmElemListFragment, "nodeList");
            lTransaction.commit();
            // Setting the listener on the object is enough, even though commit() attaches the
            // fragment later.
            mOsmElemListFragment.setOnClickMapListener(mListenerToShowMap);
        }
    }

    /**
     * Prepare the text to be displayed.
     * @param pElement The loaded element.
     */
    private void updateList(VOsmDataManager.LoadedElement pElement)
    {
        // Without a view the fragment is not displayed, so nothing is done.
        View lView = getView();
        if (lView != null)
        {
            // We show the result only if this is the one we asked :
            if (pElement != null && pElement.getStringId().equals(mWaitedStringId))
            {
                // We remove all element now :
                mOsmElemListFragment.clear();

                // We show the variousTextView :
                TextView lVariousTextView = (TextView) lView.findViewById(R.id.variousTextView);
                lVariousTextView.setVisibility(View.VISIBLE);
                String lText;
                View lProgressBar = lView.findViewById(R.id.progressBar);

                // If in loading, we show a basic dedicated message :
                if (pElement.isInLoading())
                {
                    lText = getResources().getString(R.string.search_for);
                    // The resource's format specifier is filled with the submitted text.
                    lText = String.format(lText, mRequestedQuery);
                    lVariousTextView.setText(lText);
                    lProgressBar.setVisibility(View.VISIBLE);
                }
                // The data could have failed to load :
                else if (pElement.getOsm() == null)
                {
                    lText = getResources().getString(R.string.loading_failed);
                    lVariousTextView.setText(lText);
                    lProgressBar.setVisibility(View.GONE);
                }
                else
                    {
                    // Add only the elements that match an element filter :
                    for(Node lNode : pElement.getOsm().nodes.values())
                    {
                        // Only elements for which GetAElementFilter returns a filter are listed;
                        // all others are dropped.
                        MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lNode);
                        if (lElementFilter != null )
                            mOsmElemListFragment.add(lNode);
                    }
                    for(Way lWay : pElement.getOsm().ways.values())
                    {
                        // The way is given the returned node map so its nodes can be resolved.
                        // These nodes come from the query's node(w) recursion.
                        WayWithNodes lWayWithNodes = new WayWithNodes(lWay, pElement.getOsm().nodes);
                        MapFragment.ElementFilter lElementFilter = VHelper.GetAElementFilter(lWay);
                        if (lElementFilter != null)
                            mOsmElemListFragment.add(lWayWithNodes);
                    }

                    // We sort the elements by alphabetical order :
                    mOsmElemListFragment.sort(mComparator);

                    final int lCount = mOsmElemListFragment.getCount();
                    // The quantity passed to select the plural form is at least 1, while the
                    // printed number stays lCount. Example: 0 results selects the form for 1 and
                    // shows 0.
                    final int lPluralCount = (lCount < 1) ? 1 : lCount;

                    lText = getResources().getQuantityString(R.plurals.restults_for, lPluralCount, lCount);

                    // The submitted text is appended after the plural string in quotes, e.g. `…
                    // "gare" :`.
                    lText += "\"" + mRequestedQuery + "\" :";
                    lVariousTextView.setText(lText);
                    lProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Create a Pair from a lite string represention. We form a pair from the letters in pLetterList (first) and a regexp that matches any of them (second), for instance "(a|á|à|â|ä|ã|å)".
     * @param pLetterList The list of letter.
     * @return The Pair that represent the Accented.
     */
    private static Pair<String, String> MakeAccentPair(String pLetterList)
    {
        String lRegExp = "(";
        for(int lIndex = 0 ; lIndex < pLetterList.length() ; ++lIndex)
        {
            lRegExp += pLetterList.charAt(lIndex);
            // No '|' is added after the last letter. Example: "cç" gives "(c|ç)". The letters are
            // inserted without escaping.
            if (lIndex != pLetterList.length() - 1)
                lRegExp += "|";
        }
        lRegExp += ")";
            return Pair.create(pLetterList, lRegExp);
    }
}
