/*
 * Builds the rows of a node list: each row shows the node's name, a reference label, an icon, an
 * optional lines list and a bookmark box, plus an expandable section that is inflated on first
 * open and holds the action buttons and the lite views made by specific node fragments. Open and
 * animating state is kept per node id, not per view, because a recycled row may show a different
 * node. getView reapplies the stored open state without animation unless that node's animation is
 * still running. Tapping a row's header toggles it with a 300 ms height animation, and the
 * listener is told when an expansion ends.
 */
package evlenor.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;
import evlenor.lines.LinesListView;

/**
 * Bookmark handling has two exclusive modes: a caller's click listener, or a bookmark service that
 * this adapter queries and updates itself.
 */
public class NodeArrayAdapter extends ArrayAdapter<Node> {

    /**
     * Tells the owner that an animated expansion reached its final frame; it gets the expandable
     * layout of the row, not the row itself.
     */
    public interface Listener {
        void onExpandFinished(View pItem);
    }

    private VBookmarkService        mBookmarkService            = null;
    private View.OnClickListener    mOnClickItemListener        = null;
	private View.OnClickListener    mOnClickMapListener         = null;
    private View.OnClickListener    mCustomBookmarkListener     = null;
    /**
     * Null until the owner supplies fragments; while null, opening a row removes any existing lite
     * views and creates none.
     */
    private List<SpecificViewService.SpecificNodeFragment> mSpecificNodeFargments = null;
    private Listener                mListener                   = null;
    /**
     * True only while a data manager has been given through setOsmDataMan.
     */
    private boolean                 mLinesListVisible           = false;

    private final LinesListView.Helper mLinesListViewHelper = new LinesListView.Helper();

    /**
     * Keyed by node id so the state follows the node through view recycling; an id that is absent
     * counts as closed.
     */
    private final Map<Long, Boolean>         mNodeIdToOpened     = new HashMap<Long, Boolean>();
    /**
     * True from the start of a node's expand or collapse animation until its last frame, so
     * getView does not reapply the open state and cut the animation short.
     */
    private final Map<Long, Boolean>         mNodeIdToAnimated   = new HashMap<Long, Boolean>();

    /**
     * Each lite view's tag is its row (set in setOpen), so this finds that row's progress bar and
     * shows it only while the lite view is loading.
     */
    private SpecificViewService.LiteSpecificNodeView.Listener mListenerToUpdateProgressBar = new SpecificViewService.LiteSpecificNodeView.Listener() {
        @Override
        public void onRefreshEnableChanged(View pView, boolean pEnable) { }
        @Override
        public void onLoadingStateChanged(View pView, boolean pLoading) {
            View lProgressBar = (View)pView.getTag();
            lProgressBar = lProgressBar.findViewById(R.id.progressBar);
            if(pLoading)
            {
                lProgressBar.setVisibility(View.VISIBLE);
            }
            else
            {
                lProgressBar.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Any change reported by the helper redraws every row.
     */
    private final LinesListView.Helper.Listener mRelationsListener = new LinesListView.Helper.Listener() {
        @Override
        public void onRelationsChanged() {
            notifyDataSetChanged();
        }
    };

    /**
     * The tag is the node set in getView; the container takes the click, so the box is flipped
     * here by hand and its new state picks add or remove. With no service, the click does nothing.
     */
    private final View.OnClickListener  mBookmarkListener   = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            if (mBookmarkService != null)
            {
                Node lNode = (Node)pView.getTag();
                CheckBox lCheckBox=(CheckBox)pView.findViewById(R.id.bookmarksCheckBox);

                lCheckBox.setChecked( !lCheckBox.isChecked() );

                if ( lCheckBox.isChecked() )
                {
                    mBookmarkService.add(lNode, null);
                }
                else
                {
                    mBookmarkService.removeNode(lNode.id);
                }
            }
        }
    };

    /**
     * The header's tag is the row, and the row's tag is its node, so the toggle reads and stores
     * that node's state.
     */
    private final View.OnClickListener mListenerToOpenClose             = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            View lParent = (View) pView.getTag();
            setOpen(lParent, !isOpened(lParent), true);
        }
    };

    /**
     * The refresh button's tag is the row (set in setOpen); a refresh happens only when the row
     * holds exactly one lite view, and with none or several nothing happens.
     */
    private final View.OnClickListener mListenerToRefresh               = new View.OnClickListener()
    {
        @Override
        public void onClick(View pView)
        {
            View lItem = (View) pView.getTag();
            ViewGroup lLayout = (ViewGroup)lItem.findViewById(R.id.liteSpecificViewContainer);

            if (lLayout.getChildCount() == 1) {

                SpecificViewService.LiteSpecificNodeView    lNodeView   =   (SpecificViewService.LiteSpecificNodeView) lLayout.getChildAt(0);
                lNodeView.refresh();
            }
        }
    };


    public NodeArrayAdapter(Context context, int textViewResourceId, List<Node> objects) {
        super(context, textViewResourceId, objects);
        // Relation updates from the lines list helper redraw the list through mRelationsListener.
        mLinesListViewHelper.setListener(mRelationsListener);
    }

    @Override
    public View getView(int pPosition, View pConvertView, ViewGroup pParent)
    {
        View lItem = pConvertView;

        // A recycled row still shows its previous node, so every field below is overwritten on
        // each call, including empty texts.
        if (lItem == null) {

            LayoutInflater inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lItem = inf.inflate(R.layout.bookmarks_item, null);
        }

        // Lines list resources and visibility are set on every call, since the data manager may
        // have been set or cleared after the row was inflated.
        LinesListView lLinesListView = (LinesListView)lItem.findViewById(R.id.linesListView);

        // Resources are set only when the list switches to visible; a list that is already visible
        // keeps its resources.
        if(mLinesListVisible && lLinesListView.getVisibility() != View.VISIBLE)
        {
            lLinesListView.setResources(R.layout.lines_list_item_mini, R.layout.lines_list_progressbar_mini);
            lLinesListView.setVisibility(View.VISIBLE);
        }
        else if(!mLinesListVisible)
        {
            lLinesListView.setVisibility(View.GONE);
        }

        Node lNode = getItem(pPosition);

        if(mLinesListVisible)
        {
            mLinesListViewHelper.updateRelationsView(lLinesListView, lNode);
        }

        String lName = "";

        // A node without a name gets empty text, so a recycled row never keeps the previous name.
        if (lNode.keyToValue.containsKey("name")) {

            lName = lNode.keyToValue.get("name");
        }

        TextView lNameView = (TextView)lItem.findViewById(R.id.nodeName);
        lNameView.setText(lName);

        String lRef = "";

        // Railway stations always show the fixed label, even when they also have a ref value.
        if ( VHelper.IsARailwayStation(lNode) ) {

            lRef = getContext().getResources().getString(R.string.railway_station);
        }
        else if (lNode.keyToValue.containsKey("ref")){
            lRef = lNode.keyToValue.get("ref");
        }

        TextView    lRefView        = (TextView)lItem.findViewById(R.id.nodeRef);

        lRefView.setText(lRef);

        ImageView   lImageView      = (ImageView)lItem.findViewById(R.id.imageViewNodeInfo);
        int         lDrawable       = VHelper.GetDrawableOfOsmElement(lNode);

        lImageView.setImageResource(lDrawable);

        // isOpened, isAnimated and setOpen all read the node from this tag, so it must be set
        // before they run.
        lItem.setTag(lNode);

        View lFixView = lItem.findViewById(R.id.fixLayout);

        lFixView.setTag(lItem);
        lFixView.setOnClickListener(mListenerToOpenClose);
        lFixView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.pressed_white));

        // For example, a row recycled from open node A to closed node B is collapsed at once, and
        // B's expandable part is never seen.
        if(!isAnimated(lItem))
        {
            setOpen(lItem, isOpened(lItem), false);
        }

        View lContainer = lItem.findViewById(R.id.bookmarksCheckBoxContainer);

        lContainer.setTag(lNode);

        // The custom listener wins; the service is used only when no custom listener is set, and
        // with neither the box is hidden.
        if(mCustomBookmarkListener != null)
        {
            lContainer.setVisibility(View.VISIBLE);
            lContainer.setOnClickListener(mCustomBookmarkListener);
        }
        else if (mBookmarkService == null)
        {
            lContainer.setVisibility(View.GONE);
        }
        else
        {
            CheckBox lCheckBoxView=(CheckBox)lContainer.findViewById(R.id.bookmarksCheckBox);

            // The checked state comes from the service on every bind, so recycled rows show the
            // right box.
            boolean lChecked = mBookmarkService.containsNode(lNode.id);

            lCheckBoxView.setChecked( lChecked );
            lContainer.setVisibility(View.VISIBLE);
            lContainer.setOnClickListener(mBookmarkListener);
        }

        return lItem;
    }

	public void setOnClickItemListener(View.OnClickListener pOnClickItemListener)
	{
		mOnClickItemListener = pOnClickItemListener;
	}

	public void setOnClickMapListener(View.OnClickListener pListener)
    {
		mOnClickMapListener = pListener;
	}

    /**
     * Clearing the service keeps the two bookmark modes from mixing, and the redraw applies the
     * switch to visible rows.
     */
    public void setOnClickBookmarkListener(View.OnClickListener pOnClickBookmarkListener)
    {
        mCustomBookmarkListener = pOnClickBookmarkListener;
        mBookmarkService        = null;

        notifyDataSetChanged();
    }

    /**
     * Null hides the lines lists; no redraw is requested here, so rows change when they are next
     * bound.
     */
    public void setOsmDataMan(VOsmDataManager pOsmDataMan)
    {
        mLinesListVisible = pOsmDataMan != null;
        mLinesListViewHelper.setOsmDataManager(pOsmDataMan);
    }

    /**
     * Clears any custom listener, which would otherwise win in getView.
     */
    public void setBookmarkService(VBookmarkService pBookmarkService)
    {
        mBookmarkService        = pBookmarkService;
        mCustomBookmarkListener = null;

        notifyDataSetChanged();
    }

    /**
     * The redraw rebinds visible rows; lite views are matched to the new list only when a row is
     * opened, including the non-animated reapply in getView.
     */
    public void setFactoryFragments(List<SpecificViewService.SpecificNodeFragment> pFactoryFragments)
    {
        mSpecificNodeFargments = pFactoryFragments;

        notifyDataSetChanged();
    }

    public void setListener(Listener pListener)
    {
        mListener = pListener;
    }

    private boolean isOpened(View pView)
    {
        Node     lNode = (Node) pView.getTag();
        boolean                     lOpened = (mNodeIdToOpened.containsKey(lNode.id))? mNodeIdToOpened.get(lNode.id): false;

        return lOpened;
    }

    private boolean isAnimated(View pView)
    {
        Node     lNode = (Node) pView.getTag();
        boolean                     lAnimated = (mNodeIdToAnimated.containsKey(lNode.id))? mNodeIdToAnimated.get(lNode.id): false;

        return lAnimated;
    }

    /**
     * Opening inflates the expandable part once per row, then rebinds its buttons each time
     * because the row may now show another node. It matches the lite views to the current
     * fragments and expands. Either way, the state is stored under the node id.
     */
    private void setOpen(final View pView, boolean pOpen, boolean pAnimate)
    {
        final Node   lNode = (Node) pView.getTag();
        RelativeLayout lExpendableLayout = (RelativeLayout) pView.findViewById(R.id.expendableLayout);

        if (pOpen)
        {
            // Later opens of the same row reuse the layout inflated here.
            if (lExpendableLayout.getChildCount() == 0)
            {
                LayoutInflater inf = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View lView = inf.inflate(R.layout.expandable, null);

                lExpendableLayout.addView(lView);
            }

            // The More and Map buttons carry the node as their tag, so the owner's listeners can
            // tell which node was tapped.
            View lMoreView = lExpendableLayout.findViewById(R.id.layoutMore);

            lMoreView.setTag(lNode);
            lMoreView.setOnClickListener(mOnClickItemListener);

            View lMapView = lExpendableLayout.findViewById(R.id.layoutMap);

            lMapView.setTag(lNode);
            lMapView.setOnClickListener(mOnClickMapListener);

            View lRefreshView = lExpendableLayout.findViewById(R.id.LayoutRefresh);

            lRefreshView.setTag(pView);
            lRefreshView.setOnClickListener(mListenerToRefresh);

            // The bar is hidden on every open; the lite views' listener shows it again while they
            // load.
            pView.findViewById(R.id.progressBar).setVisibility(View.GONE);

            // An existing lite view is reused only while its fragment is still in the current list
            // and it accepts this node; otherwise it is detached and unregistered from its
            // fragment. There is one for each fragment that accepted the node, checked from the
            // last so that a removal does not shift those still to check.
            ViewGroup   lLayout     =   (ViewGroup) pView.findViewById(R.id.liteSpecificViewContainer);
            {
                for (int lIndex = lLayout.getChildCount() - 1; lIndex >= 0; --lIndex) {

                    SpecificViewService.LiteSpecificNodeView lNodeView =   (SpecificViewService.LiteSpecificNodeView) lLayout.getChildAt(lIndex);

                    // The view is removed if there are no fragments, if its fragment is no longer
                    // in the list, or if its fragment rejects this node.
                    boolean lRemove =   mSpecificNodeFargments == null;

                    lRemove = lRemove || !mSpecificNodeFargments.contains(lNodeView.getSpecificNodeFragment());
                    lRemove = lRemove || !lNodeView.osmElementIsValid(lNode);

                    if (lRemove) {

                        // The progress bar listener reads the row from the tag, so it goes too.
                        lNodeView.setLitener(null);
                        lNodeView.setTag(null);
                        lLayout.removeView(lNodeView);
                        // The fragment also drops the view, so it no longer tracks a view that is
                        // gone from the row.
                        lNodeView.getSpecificNodeFragment().removeLiteSpecificNodeView(lNodeView);
                    }
                    else {
                        // A kept view is moved to this row's current node.
                        lNodeView.setOsmElement(lNode);
                    }
                }
            }

            // the fragments are null until the specific view service is connected
            if (lLayout.getChildCount() == 0 && mSpecificNodeFargments != null) {

                // New views are made only when none were kept: one for each fragment that accepts
                // the node, in list order.
                for (SpecificViewService.SpecificNodeFragment lFragment : mSpecificNodeFargments) {

                    if (lFragment.osmElementIsValid(lNode)) {

                        SpecificViewService.LiteSpecificNodeView lNodeView = lFragment.createLiteSpecificNodeView();

                        lNodeView.setTag(pView);
                        lNodeView.setLitener(mListenerToUpdateProgressBar);
                        lNodeView.setOsmElement(lNode);
                        lLayout.addView(lNodeView);
                    }
                }
            }

            expand(lNode, lExpendableLayout, pAnimate);
        }
        else
        {
            collapse(lNode, lExpendableLayout, pAnimate);
        }

        // Stored after the open or close starts, so later getView calls reapply this state.
        mNodeIdToOpened.put(lNode.id, pOpen);
    }

    /**
     * Without animation, the part is shown at wrap_content height at once. With animation, its
     * natural height is measured and then grown linearly from 0 over 300 ms. The final frame sets
     * wrap_content, clears the animating flag and calls the listener.
     */
    private void expand(final Node pNode, final View pView, boolean pAnimate) {

        if(!pAnimate)
        {
            pView.setVisibility(View.VISIBLE);

            pView.getLayoutParams().height  =   ViewGroup.LayoutParams.WRAP_CONTENT;
            pView.requestLayout();
        }
        else
        {
            mNodeIdToAnimated.put(pNode.id, true);

            // The height is measured at the parent's exact width with no height limit, so the text
            // wraps as it will once shown and the height is its full natural one.
            pView.measure(View.MeasureSpec.makeMeasureSpec(((View)pView.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            final int targtetHeight = pView.getMeasuredHeight();

            // Zero height set before it becomes visible keeps the full part from flashing into
            // view before the first frame.
            pView.getLayoutParams().height = 0;
            pView.setVisibility(View.VISIBLE);

            Animation lAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    int lHeight = 0;

                    if (interpolatedTime == 1)
                    {
                        // wrap_content, not the measured number, so later content changes, such as
                        // lite views loading, can still resize the part.
                        lHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
                        mNodeIdToAnimated.put(pNode.id, false);

                        if (mListener != null)
                        {
                            mListener.onExpandFinished(pView);
                        }
                    }
                    else
                    {
                        // For example, a target of 200 px at interpolated time 0.25 gives a height
                        // of 50 px.
                        lHeight = (int)(targtetHeight * interpolatedTime);
                    }

                    pView.getLayoutParams().height = lHeight;
                    pView.requestLayout();
                }

                @Override
                public boolean willChangeBounds()
                {
                    // Returning true tells the animation framework that the view's bounds change,
                    // since the height is changed on each frame.
                    return true;
                }
            };

            lAnimation.setDuration(300);
            pView.startAnimation(lAnimation);
        }
    }

    /**
     * Without animation, the part is only hidden. With animation, its height shrinks linearly from
     * its last measured height over 300 ms, and the final frame hides it and clears the animating
     * flag.
     */
    private void collapse(final Node pNode, final View pView, boolean pAnimate) {

        if(!pAnimate)
        {
            pView.setVisibility(View.GONE);
        }
        else
        {
            // The start height is the last measured one, which is the part's height on screen when
            // it is open.
            final int initialHeight = pView.getMeasuredHeight();
            mNodeIdToAnimated.put(pNode.id, true);

            Animation lAnimation = new Animation()
            {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    if (interpolatedTime == 1) {

                        // The height is left at its last frame's value, which is harmless because
                        // both paths in expand reset it before showing the part.
                        pView.setVisibility(View.GONE);
                        mNodeIdToAnimated.put(pNode.id, false);
                    }
                    else
                    {
                        // For example, 200 px at interpolated time 0.25 gives 200 - 50 = 150 px.
                        pView.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                        pView.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds()
                {
                    return true;
                }
            };

            lAnimation.setDuration(300);
            pView.startAnimation(lAnimation);
        }
    }
}
