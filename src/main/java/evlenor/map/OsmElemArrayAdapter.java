/*
 * Renders OSM elements as list rows showing a name, a ref or railway-station label, an icon, an
 * optional lines list and a bookmark checkbox. The checkbox is driven either by a bookmark service
 * or by a custom click listener, and setting one clears the other. Tapping a row's fixed part
 * toggles an expandable area that is inflated on first use. That area holds more, map and refresh
 * actions plus one lite view per specific fragment that accepts the element. Open and animating
 * flags are kept in maps keyed by element, not by row view, so getView can restore a recycled row
 * to its element's state.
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

public class OsmElemArrayAdapter extends ArrayAdapter<OsmElement> {
	
	/**
	 * Null unless setBookmarkService was called last; when null and no custom listener is set, the
	 * checkbox is hidden.
	 */
	private VBookmarkService mBookmarkService = null;
	private View.OnClickListener mOnClickItemListener = null;
	private View.OnClickListener mOnClickMapListener = null;
	private View.OnClickListener mCustomBookmarkListener = null;
	/**
	 * Fragments that build the lite views in the expandable area; null until the caller supplies
	 * them, and then every existing lite view is removed on the next open.
	 */
	private List<SpecificViewService.SpecificNodeFragment> mSpecificFargments = null;
	private Listener mListener = null;
	private boolean mLinesListVisible = false;
	private final LinesListView.Helper mLinesListViewHelper = new LinesListView.Helper();
	/**
	 * Whether each element's row was last set open; an element with no entry counts as closed.
	 */
	private final Map<OsmElement, Boolean> mOsmElemToOpened = new HashMap<OsmElement, Boolean>();
	/**
	 * True from the start of an animated expand or collapse until its final frame, so getView does
	 * not reset a row mid-animation.
	 */
	private final Map<OsmElement, Boolean> mOsmElemToAnimated = new HashMap<OsmElement, Boolean>();
	
	/**
	 * The lite view's tag is the whole row (set when the view is created), so the row's own
	 * progress bar is shown while that lite view loads.
	 */
	private SpecificViewService.LiteSpecificNodeView.Listener mListenerToUpdateProgressBar = new SpecificViewService.LiteSpecificNodeView.Listener() {
		public void onRefreshEnableChanged(View pView, boolean pEnable) {
		}
		public void onLoadingStateChanged(View pView, boolean pLoading) {
			View lProgressBar = ((View)pView.getTag()).findViewById(R.id.progressBar);
			if (pLoading) {
				lProgressBar.setVisibility(View.VISIBLE);
			} else {
				lProgressBar.setVisibility(View.GONE);				
			}
		}
	};
	
	/**
	 * Rebinds every row once relation data for the lines lists arrives.
	 */
	private final LinesListView.Helper.Listener mRelationsListener = new LinesListView.Helper.Listener() {		
		@Override
		public void onRelationsChanged() {
			notifyDataSetChanged();
		}
	};
	
	/**
	 * The click lands on the container, whose tag is the element, so the checkbox is flipped here
	 * and the service then updated to match. Nodes are added with a null second argument, ways
	 * with their node list; other element types only flip the checkbox.
	 */
	private final View.OnClickListener mBookmarkListener = new View.OnClickListener() {		
		@Override
		public void onClick(View pView) {
			if (mBookmarkService != null) {
				OsmElement lOsmElem = (OsmElement) pView.getTag();
				CheckBox lCheckBox = (CheckBox) pView.findViewById(R.id.bookmarksCheckBox);
				lCheckBox.setChecked(!lCheckBox.isChecked());
				if (lOsmElem instanceof Node) {
					Node lNode = (Node)lOsmElem;
					if (lCheckBox.isChecked()) {
						mBookmarkService.add(lNode, null);
					} else {
						mBookmarkService.removeNode(lNode.id);
					}
				} else if (lOsmElem instanceof WayWithNodes) {
					WayWithNodes lWay = (WayWithNodes)lOsmElem;
					if (lCheckBox.isChecked()) {
						mBookmarkService.add(lWay, lWay.nodes);
					} else {
						mBookmarkService.removeWay(lWay.id);
					}
				}				
			}
		}
	};
		
	/**
	 * The fixed view's tag is its row, so the row's current open state is inverted with animation.
	 */
	private final View.OnClickListener mListenerToOpenClose = new View.OnClickListener() {		
		@Override
		public void onClick(View pView) {
			View lParent = (View) pView.getTag();
			setOpen(lParent,!isOpened(lParent), true);
		}
	};
	
	/**
	 * Refreshes only when exactly one lite view is present; with none or several, the click does
	 * nothing.
	 */
	private final View.OnClickListener mListenerToRefresh = new View.OnClickListener() {		
		@Override
		public void onClick(View pView) {
			View lParent = (View) pView.getTag();
			ViewGroup lLayout = (ViewGroup)lParent.findViewById(R.id.liteSpecificViewContainer);
			if (lLayout.getChildCount() == 1) {
				SpecificViewService.LiteSpecificNodeView lNodeView = (SpecificViewService.LiteSpecificNodeView)lLayout.getChildAt(0);
				lNodeView.refresh();
			}
		}
	};
	
	public OsmElemArrayAdapter(Context pContext,
			int pTextViewResourceId,
			List<OsmElement> pOsmElement) {
		super(pContext, pTextViewResourceId, pOsmElement);		
		// Registered once here, so the helper can trigger a rebind whenever it reports changed
		// relations.
		mLinesListViewHelper.setListener(mRelationsListener);
	}
	
	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		View lItem = pConvertView;
		if (lItem == null) {
			LayoutInflater lInflater = ((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			lItem = lInflater.inflate(R.layout.bookmarks_item, null);
		}
		// The lines list is set up, or hidden, on every call, because the data manager may have
		// been set or cleared since the row was inflated.
		LinesListView lLinesListView = (LinesListView)lItem.findViewById(R.id.linesListView);
		// The resources are set only when the list turns visible, not on every bind of an already
		// visible row.
		if (mLinesListVisible && lLinesListView.getVisibility() != View.VISIBLE) {
			lLinesListView.setResources(R.layout.lines_list_item_mini, R.layout.lines_list_progressbar_mini);
			lLinesListView.setVisibility(View.VISIBLE);
		} else if (!mLinesListVisible) {
			lLinesListView.setVisibility(View.GONE);
		}
		OsmElement lOsmElem = getItem(pPosition);
		if (mLinesListVisible) {
			mLinesListViewHelper.updateRelationsView(lLinesListView, lOsmElem);
		}
		// Rows without a name tag show an empty name rather than a stale one from a recycled row.
		String lName = "";
		if (lOsmElem.keyToValue.containsKey("name")) {
			lName = lOsmElem.keyToValue.get("name");
		}
	    final TextView lNameView = (TextView) lItem.findViewById(R.id.nodeName);
	    lNameView.setText(lName);
		String lRef = "";
		// Railway stations show a fixed label in place of any ref tag.
		if (VHelper.IsARailwayStation(lOsmElem)) {
			lRef = this.getContext().getResources().getString(R.string.railway_station);
		} else {
			if (lOsmElem.keyToValue.containsKey("ref")) {
				lRef = lOsmElem.keyToValue.get("ref");
			}
		}
	    final TextView lRefView = (TextView) lItem.findViewById(R.id.nodeRef);
	    lRefView.setText(lRef);
	    ImageView lImageView = (ImageView)lItem.findViewById(R.id.imageViewNodeInfo);
	    int lDrawable = VHelper.GetDrawableOfOsmElement(lOsmElem);
	    lImageView.setImageResource(lDrawable);
	    // The row's tag is read by isOpened, isAnimated and setOpen, so it must be set before they
	    // run.
	    lItem.setTag(lOsmElem);
	    View lFixView = lItem.findViewById(R.id.fixLayout);
	    lFixView.setTag(lItem);
		lFixView.setOnClickListener(mListenerToOpenClose);
		lFixView.setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.pressed_white));
	    // A running animation owns the row's height. Otherwise the stored state is applied without
	    // animation, which also rebinds the actions and lite views to the element now shown.
	    if (!isAnimated(lItem)) {
		    setOpen(lItem, isOpened(lItem), false);
	    }
		View lContainer = lItem.findViewById(R.id.bookmarksCheckBoxContainer);
		lContainer.setTag(lOsmElem);
		// A custom listener takes precedence and leaves the checkbox state untouched. Otherwise
		// the checkbox mirrors whether the service contains the element.
		if (mCustomBookmarkListener != null) {
    	    lContainer.setVisibility(View.VISIBLE);
    	    lContainer.setOnClickListener(mCustomBookmarkListener);
		} else if (mBookmarkService == null) {
    	    lContainer.setVisibility(View.GONE);
		} else {
	    	CheckBox lCheckBoxView = (CheckBox) lContainer.findViewById(R.id.bookmarksCheckBox);
	    	lCheckBoxView.setChecked(mBookmarkService.contains(lOsmElem));
	    	lContainer.setVisibility(View.VISIBLE);
    	    lContainer.setOnClickListener(mBookmarkListener);
		}
		return lItem;
	}
	
	public void setOnClickItemListener(View.OnClickListener pOnClickItemListener) {
		mOnClickItemListener = pOnClickItemListener;
	}
	
	public void setOnClickMapListener(View.OnClickListener pListener) {
		mOnClickMapListener = pListener;
	}

	/**
	 * Replaces the service-driven checkbox, then rebinds so visible rows pick up the new click
	 * handler.
	 */
	public void setOnClickBookmarkListener(View.OnClickListener pOnClickBookmarkListener) {
		mCustomBookmarkListener = pOnClickBookmarkListener;
		mBookmarkService = null;
		notifyDataSetChanged();
	}
	
	public void setOsmDataMan(VOsmDataManager pOsmDataMan) {
		// The lines list is shown only while a data manager is set. No rebind is requested here,
		// so visible rows change on their next getView.
		mLinesListVisible = pOsmDataMan != null;
		mLinesListViewHelper.setOsmDataManager(pOsmDataMan);
	}
	
	public void setBookmarkService(VBookmarkService pBookmarkService) {
		mBookmarkService = pBookmarkService;
		mCustomBookmarkListener = null;
		notifyDataSetChanged();
	}
	
	/**
	 * The rebind makes open rows drop or create lite views to match the new list.
	 */
	public void setFactoryFragments(List<SpecificViewService.SpecificNodeFragment> pFactoryFragments) {
		mSpecificFargments = pFactoryFragments;
		notifyDataSetChanged();
	}
	
	public void setListener(Listener pListener) {
		mListener = pListener;
	}
	
	private boolean isOpened(View pView) {
		OsmElement lOsmElem = (OsmElement)pView.getTag();
		return mOsmElemToOpened.containsKey(lOsmElem)? mOsmElemToOpened.get(lOsmElem) : false;
    }
	
	private boolean isAnimated(View pView) {
		OsmElement lOsmElem = (OsmElement)pView.getTag();
		return mOsmElemToAnimated.containsKey(lOsmElem)? mOsmElemToAnimated.get(lOsmElem) : false;
	}
	
	/**
	 * Opening rebinds the actions on every call because a recycled row may now show another
	 * element. The expandable layout is inflated only when it has no child yet.
	 */
	private void setOpen(View pView, boolean pOpen, boolean pAnimate) {	
		final OsmElement lOsmElem = (OsmElement)pView.getTag();
		RelativeLayout lExpendableLayout = (RelativeLayout)pView.findViewById(R.id.expendableLayout);
	    if (pOpen) {
	    	if (lExpendableLayout.getChildCount() == 0) {
	    		LayoutInflater lInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	    View lView = lInflater.inflate(R.layout.expandable, null);
	    	    lExpendableLayout.addView(lView);
	    	}
	    	
		    View lMoreView = lExpendableLayout.findViewById(R.id.layoutMore);
		    lMoreView.setTag(lOsmElem);
		    lMoreView.setOnClickListener(mOnClickItemListener);
		    View lMapView = lExpendableLayout.findViewById(R.id.layoutMap);
		    lMapView.setTag(lOsmElem);
		    lMapView.setOnClickListener(mOnClickMapListener);
		    
	    	View lRefreshView = lExpendableLayout.findViewById(R.id.LayoutRefresh);
	    	// The refresh view's tag is the row, so its listener can find the lite view container.
	    	lRefreshView.setTag(pView);
	    	lRefreshView.setOnClickListener(mListenerToRefresh);
	    	
			// Hidden on each open; the progress listener shows it again while a lite view reports
			// loading.
			View lProgressBar = pView.findViewById(R.id.progressBar);
			lProgressBar.setVisibility(View.GONE);
			
		    ViewGroup lLayout = (ViewGroup)pView.findViewById(R.id.liteSpecificViewContainer);
		    // There is one lite view for each fragment that accepted the element, so each one is
		    // checked, from the last so that a removal does not shift those still to check.
		    for (int lIndex = lLayout.getChildCount() - 1; lIndex >= 0; --lIndex) {
		    	SpecificViewService.LiteSpecificNodeView lOsmElemView = (SpecificViewService.LiteSpecificNodeView)lLayout.getChildAt(lIndex);
		    	// An existing lite view is kept only if the fragment list is set, still contains
		    	// the view's fragment, and the view accepts this element. Otherwise it is removed.
		    	boolean lRemove = mSpecificFargments == null;
		    	if (mSpecificFargments != null) {
		    		if (!lRemove && mSpecificFargments.contains(lOsmElemView.getSpecificNodeFragment())) {
		    			lRemove = false;
		    		} else {
		    			lRemove = true;
		    		}
		    	}
		    	if (!lRemove && lOsmElemView.osmElementIsValid(lOsmElem)) {
		    		lRemove = false;
		    	} else {
		    		lRemove = true;
		    	}
		    	if (lRemove) {
		    		// Before removal, the view is detached from the row and its listener, which reads
		    		// the row from the tag, and unregistered from its fragment.
		    		lOsmElemView.setLitener(null);
		    		lOsmElemView.setTag(null);
		    		lLayout.removeView(lOsmElemView);
		    		lOsmElemView.getSpecificNodeFragment().removeLiteSpecificNodeView(lOsmElemView);
		    	} else {
		    		// A kept view is rebound in case the row now shows a different element.
		    		lOsmElemView.setOsmElement(lOsmElem);
		    	}
		    }
		    // The fragments are not known until the service has delivered them
		    if (lLayout.getChildCount() == 0 && mSpecificFargments != null) {
			    for (SpecificViewService.SpecificNodeFragment lFragment : mSpecificFargments) {
			    	if (lFragment.osmElementIsValid(lOsmElem)) {
			    		SpecificViewService.LiteSpecificNodeView lNodeView = lFragment.createLiteSpecificNodeView();
			    		// The row goes in the tag so the progress listener can reach this row's
			    		// progress bar.
			    		lNodeView.setTag(pView);
			    		lNodeView.setLitener(mListenerToUpdateProgressBar);
			    		lNodeView.setOsmElement(lOsmElem);
			    		lLayout.addView(lNodeView);
			    	}
				}
		    }
		    expand(lOsmElem, lExpendableLayout, pAnimate);
	    } else {
	    	collapse(lOsmElem, lExpendableLayout, pAnimate);
	    }
	    
	    // Recorded right away, even while an animation is still running, so later toggles read the
	    // target state.
	    mOsmElemToOpened.put(lOsmElem, pOpen);
	}
	
	/**
	 * Without animation the area snaps to its content height. With animation the area is measured
	 * at the parent's exact width with unbounded height and grown from zero over 300 ms.
	 */
	private void expand(final OsmElement pOsmElem, final View pView, boolean pAnimate) {
		if (!pAnimate) {
			pView.setVisibility(View.VISIBLE);
			pView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			pView.requestLayout();
		} else {
			mOsmElemToAnimated.put(pOsmElem, true);
		    pView.measure(View.MeasureSpec.makeMeasureSpec(((View)pView.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		    final int lTargtetHeight = pView.getMeasuredHeight();
		    pView.getLayoutParams().height = 0;
		    pView.setVisibility(View.VISIBLE);
		    Animation lAnimation = new Animation()
		    {
			    @Override
			    protected void applyTransformation(float pInterpolatedTime, Transformation pTransformation) {
			        if (pInterpolatedTime == 1) {
				        mOsmElemToAnimated.put(pOsmElem, false);
				        if (mListener != null) {
				        	// Passes the expandable area, not the row, to the listener.
				        	mListener.onExpandFinished(pView);
				        }
			        }
			        // The height grows linearly, for example a 200 px target at time 0.5 gives 100
			        // px. The final frame switches to WRAP_CONTENT so later changes in content
			        // still resize the area.
			        pView.getLayoutParams().height = pInterpolatedTime == 1? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(lTargtetHeight * pInterpolatedTime);
			        pView.requestLayout();
			    }
			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			};
			lAnimation.setDuration(300);
			pView.startAnimation(lAnimation);
		}
	}
	
	/**
	 * The unanimated path only hides the area, and the animated path leaves the shrunken height in
	 * place. expand always resets the height, so reopening still works.
	 */
	private void collapse(final OsmElement pOsmElem, final View pView, boolean pAnimate) {
		if (!pAnimate) {
			pView.setVisibility(View.GONE);
		} else {
		    final int lInitialHeight = pView.getMeasuredHeight();
		    mOsmElemToAnimated.put(pOsmElem, true);
		    Animation lAnimation = new Animation()
		    {
			    @Override
			    protected void applyTransformation(float pInterpolatedTime, Transformation pTransformation) {
			        if(pInterpolatedTime == 1){
			        	pView.setVisibility(View.GONE);
				        mOsmElemToAnimated.put(pOsmElem, false);
			        }else{
			        	// The area shrinks linearly from its measured height, for example 200 px
			        	// at time 0.25 gives 200 - 50 = 150 px.
			        	pView.getLayoutParams().height = lInitialHeight - (int)(lInitialHeight * pInterpolatedTime);
			        	pView.requestLayout();
			        }
			    }
			    @Override
			    public boolean willChangeBounds() {
			        return true;
			    }
			};
			lAnimation.setDuration(300);
			pView.startAnimation(lAnimation);
		}
	}
	
	
	/**
	 * Told when an animated expansion reaches its last frame.
	 */
	public interface Listener {
		void onExpandFinished(View pItem);
	}
}
