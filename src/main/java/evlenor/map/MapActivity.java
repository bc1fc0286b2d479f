/*
 * Hosts a map fragment beneath a transparent action bar that overlays the content. onCreate sets
 * the window features, inflates the layout and places the fragment in the content container. It
 * then points the fragment at a node or way whose id comes from the launching intent.
 * updateMarginTop passes the action bar height to the fragment, and it runs again on each
 * configuration change because that height can differ.
 */
package evlenor.map;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Window;

import evlenor.depboard.R;
import evlenor.utils.EasyBinderActivity;

public class MapActivity extends EasyBinderActivity {
	/**
	 * Intent extra keys. A missing extra reads as 0, which onCreate treats as no target.
	 */
	public static String sNodeId = "NodeId";
	public static String sWayId = "WayId";
	
	MapFragment mMapFragment = null;
	 
	@Override 
	public boolean onSupportNavigateUp() {
		// Up navigation acts like the back button and returns to the previous screen.
		super.onBackPressed();
		return true;
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		this.updateMarginTop();
	}
	
	@Override
	protected void onCreate(Bundle pSavedInstanceState) {
		Log.d("vvv", this.getTaskId() + " MapActivity.onCreate() ");
		
		// Barre de progression indeterminee et action bar en surimpression
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		// Both window features must be requested before super.onCreate and setContentView, because
		// the window refuses them once content is set.
		this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// On continue comme prevu
		super.onCreate(pSavedInstanceState);
		
		setContentView(R.layout.map_activity); 
	
		final ActionBar lActionBar = getSupportActionBar();
		lActionBar.setDisplayHomeAsUpEnabled(true);
		
		// Pour que le action bar soit bien transparent
        int lActionBarBackgroundColor = getResources().getColor(R.color.actionbar_background_transparent);
        lActionBar.setBackgroundDrawable(new ColorDrawable(lActionBarBackgroundColor));
		
		mMapFragment = new MapFragment();
		mMapFragment.setHasOptionsMenu(true);

		FragmentManager lFragmentManager = getSupportFragmentManager();
		FragmentTransaction lTransaction = lFragmentManager.beginTransaction();
		lTransaction.replace(R.id.content, mMapFragment);
		lTransaction.commit();
		
		this.updateMarginTop();
		
		// An absent extra reads as 0 and skips goToNode. A node and a way may both be given, and
		// then both calls run in order.
		long lNodeId = this.getIntent().getLongExtra(sNodeId, 0);
		if(lNodeId != 0)
		{
			mMapFragment.goToNode(lNodeId);
		}
		
		long lWayId = this.getIntent().getLongExtra(sWayId, 0);
		if(lWayId != 0)
		{
			mMapFragment.goToWay(lWayId);
		}
	}
	
	/**
	 * Has no effect until onCreate has created the fragment.
	 */
	private void updateMarginTop() {
		if( mMapFragment != null) {
			int lActionBarHeight = VHelper.GetActionBarHeight(this);
			mMapFragment.setOverlayMarginTop( lActionBarHeight);
		}
	}
}
