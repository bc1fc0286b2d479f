/*
 * Wraps a VMapView inflated from a layout, together with a route overlay and a scale overlay, and
 * passes the route overlay's settings through thin setters. initView builds all of this in both
 * constructors, so the setters can rely on mRouteOverlay being non-null until finalize clears it.
 * A checkbox in the layout and the overlay's bounding-box option are kept in step in both
 * directions.
 */
package evlenor.lines;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Collection;

import evlenor.bookmark.VBookmarkService;
import evlenor.depboard.R;
import evlenor.map.MapScaleOverlay;
import evlenor.map.VHelper;
import evlenor.map.VMapView;
import evlenor.map.VOsmDataManager;

public class RouteMapView extends LinearLayout {
	private VMapView mMapView = null;
	private RouteOverlay mRouteOverlay = null;
	private MapScaleOverlay mMapScaleOverlay = null;

	public RouteMapView(Context pContext) {
		super(pContext);
		initView();
	}

	public RouteMapView(Context pContext, AttributeSet pAttributeSet) {
		super(pContext, pAttributeSet);
		initView();
	}

	/**
	 * Detaches and finalizes both overlays; the pass-through setters must not be called
	 * afterwards, as they would hit a null mRouteOverlay.
	 */
	@Override
	public void finalize() {
		if (mRouteOverlay != null) {
			if (mMapView != null) {
				mMapView.getOverlays().remove(mRouteOverlay);
			}
			mRouteOverlay.finalize();
			mRouteOverlay = null;
		}
		if (mMapScaleOverlay != null) {
			if (mMapView != null) {
				mMapView.getOverlays().remove(mMapScaleOverlay);
			}
			mMapScaleOverlay.finalize();
			mMapScaleOverlay = null;
		}
		mMapView = null;
		// A Throwable from the superclass is printed, not thrown further.
		try {
			super.finalize();
		} catch ( Throwable throwable ) {
			throwable.printStackTrace();
		}
	}

	public void setOsmDataManager(VOsmDataManager pOsmDataMana) { mRouteOverlay.setOsmDataManager(pOsmDataMana); }
	public void setCalendarToRefresh(Calendar pCalendarToRefresh) { mRouteOverlay.setCalendarToRefresh(pCalendarToRefresh); }
	public void setBookmarkService(VBookmarkService pBookmarkService) { mRouteOverlay.setBookmarkService(pBookmarkService); }

	public void setCurrentRouteId(long pRelationId) {
		mRouteOverlay.setCurrentRouteId(pRelationId);

		View lBalloon = mMapView.findViewById(R.id.balloon);
		// The balloon view is refreshed with null arguments whenever the route changes.
		VHelper.UpdateBalloon(lBalloon, null, null, mMapView);
	}

	public void setListener(RouteOverlay.OnEventListener pListener) { mRouteOverlay.setListener(pListener); }

	public boolean isInvoleInLoading() { return mRouteOverlay.isInvoleInLoading(); }
	public Collection<VOsmDataManager.OnUpdateListener> getOnUpdateListeners() { return mRouteOverlay.getOnUpdateListeners(); }

	public void setUseBBox(boolean pUseBBox) {
		mRouteOverlay.setUseBBox(pUseBBox);

		// setChecked fires mBBoxCheckBoxListener, which calls this method again. That second call
		// sets the same value, which does not notify again, so the loop stops after one round.
		CheckBox lUseBBoxCheckBox = (CheckBox) findViewById(R.id.useBBoxCheckBox);
		lUseBBoxCheckBox.setChecked(pUseBBox);
	}

	public boolean getUseBBox() { return mRouteOverlay.getUseBBox(); }

	public VMapView getMapView() { return mMapView; }
	public RouteOverlay getRouteOverlay() { return mRouteOverlay; }

	private void initView() {
		LayoutInflater lInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as parent adds the layout's children to this view; the layout must
		// provide map_view and useBBoxCheckBox.
		lInflater.inflate(R.layout.routemapview, this);

		mMapView = (VMapView) findViewById(R.id.map_view);

		mRouteOverlay = new RouteOverlay(getContext());
		// The route overlay is added before the scale overlay in the map's overlay list.
		mMapView.getOverlays().add(mRouteOverlay);
		mMapScaleOverlay = new MapScaleOverlay(getContext());
		mMapView.getOverlays().add(mMapScaleOverlay);

		// Draw the map tiles in grayscale
		ColorMatrix lColorMatrix = new ColorMatrix();
		lColorMatrix.setSaturation(0);
		// The default tile paint is changed and set back so that every tile gets the filter.
		Paint lPaint = mMapView.getDefaultTilePaint();
		lPaint.setColorFilter(new ColorMatrixColorFilter(lColorMatrix));
		mMapView.setTilePaint(lPaint);

		CheckBox lUseBBoxCheckBox = (CheckBox) findViewById(R.id.useBBoxCheckBox);
		// Field initializers run before the rest of the constructor body, so mBBoxCheckBoxListener
		// is already set when initView runs.
		lUseBBoxCheckBox.setOnCheckedChangeListener(mBBoxCheckBoxListener);
	}

	private final CompoundButton.OnCheckedChangeListener mBBoxCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton pButtonView, boolean pIsChecked) {
			setUseBBox(pIsChecked);
		}
	};
}
