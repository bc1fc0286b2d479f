/*
 * Shows one DepartureBoardFragment full-screen. onCreate reads a node id or a way id from the
 * launching intent, and initView passes whichever is non-zero to the fragment, preferring the
 * node. The fragment reports title and subtitle changes through mFragmentListener, which copies
 * them into the action bar. The up arrow behaves like the back button.
 */
package evlenor.depboard;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import evlenor.map.SpecificViewService;
import evlenor.utils.EasyBinderActivity;

public class DepBoardSeeAllActivity extends EasyBinderActivity {

	/**
	 * Intent extra keys under which callers put a long. A missing extra reads as 0, which initView
	 * treats as no id.
	 */
	public static String sNodeId = "NodeId";
	public static String sWayId = "WayId";

	private long mNodeId = 0;
	private long mWayId = 0;


	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		Log.d("vvv", getTaskId() + " DepartureBoardSeeAllActivity.onCreate()");
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.departure_board_see_all);


		Intent lIntent = getIntent();

		mNodeId = lIntent.getLongExtra(sNodeId, 0);
		mWayId = lIntent.getLongExtra(sWayId, 0);


		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initView();
	}

	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}


	private void initView() {
		DepartureBoardFragment lFragment = new DepartureBoardFragment();
		// A node id wins when both ids are set. When both are 0, the fragment is added without
		// either id.
		if (mNodeId != 0) {
			lFragment.setNodeIdToSeeAll(mNodeId);
		} else if (mWayId != 0) {
			lFragment.setWayIdToSeeAll(mWayId);
		}
		lFragment.setLitener(mFragmentListener);
		FragmentTransaction lTransaction = getSupportFragmentManager().beginTransaction();
		lTransaction.replace(R.id.container, lFragment);
		lTransaction.commit();
	}

	private SpecificViewService.SpecificNodeFragment.Listener mFragmentListener
			= new SpecificViewService.SpecificNodeFragment.Listener() {
		@Override
		public void onTitleChanged(String pTitle) {
			getSupportActionBar().setTitle(pTitle);
		}

		@Override
		public void onSubtitleChanged(String pSubtitle) {
			getSupportActionBar().setSubtitle(pSubtitle);
		}
	};

}
