/*
 * Shows an element's id and tags and lists the relations that contain it. The fragment binds
 * VDataService to get the data manager. setOsmElement writes the tags into two aligned text views
 * and asks the manager which relations hold the node or way. Each relation id in that answer,
 * whether it arrives at once or through mRelationIdsListener, leads to a full relation request.
 * Those results collect in mRelations through the direct result or mRelationListener. Each step is
 * skipped until the manager, the view and the listener all exist.
 */
package evlenor.map;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import evlenor.depboard.R;

@SuppressLint("DefaultLocale")
public class OsmSpecificFragment extends SpecificViewService.SpecificNodeFragment
{
	private VOsmDataManager mOsmDataManager = null;
	private OsmElement mCurrentElem = null;
	/**
	 * Relations found for the current element; emptied whenever a new element is set or its
	 * relations are requested again.
	 */
	private Vector<Relation> mRelations = new Vector<Relation>();
	/**
	 * Calendar of the last relation-ids request, handed on to the follow-up per-relation requests
	 * in updateRelationIds.
	 */
	private Calendar mCalendar = null;
	
	
	/**
	 * Only registers the binding; the data manager arrives later in onServiceConnected.
	 */
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);
		
		addServiceToBind(VDataService.class);
	}
	
	
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
	{
		View lView = pInflater.inflate(R.layout.osm_specific_view, pContainer, false);
		
		return lView;
	}
	
	/**
	 * Nulling mRelationIdsListener makes hasTheBareNecessities fail, so any later call does
	 * nothing.
	 */
	public void finalize()
	{
		mOsmDataManager = null;
		
		if (mRelations != null)
		{
			mRelations.clear();
			mRelations = null;
		}
		
		mRelationIdsListener = null;
	}
	
	public String getName()
	{
		return "OpenStreatMap";
	}
	
	
	/**
	 * Returns true only when the prerequisites hold, the element is non-null and the view exists.
	 * A null element still replaces the current one and empties mRelations, but leaves the views
	 * as they were.
	 */
	public boolean setOsmElement(OsmElement pElement, Map<Long, Node> pNodes)
	{
		boolean lResult = false;
		
		if (hasTheBareNecessities())
		{
			mCurrentElem = pElement;
			mRelations.clear();
			
			if (mCurrentElem != null)
			{
				View lView = getView();
				if (lView != null)
				{
					// Keys and values are built line for line so the two views stay aligned. For
					// id 5 with tag name=X, keys are "id\nname\n" and values are "= 5\n= X\n".
					String lKeysText = "";
					String lValuesText = "";
					
					lKeysText += "id" + "\n";
					lValuesText += "= " + String.valueOf(mCurrentElem.id) + "\n";
					
					Iterator<Map.Entry<String, String>> lIt = mCurrentElem.keyToValue.entrySet().iterator();
					
					while (lIt.hasNext())
					{
						Map.Entry<String, String> lEntry = lIt.next();
						
						lKeysText += lEntry.getKey() + "\n";
						lValuesText += "= " + lEntry.getValue() + "\n";
					}
					
					TextView lKeysView = (TextView)lView.findViewById(R.id.keys_text_view);
					TextView lValuesView = (TextView)lView.findViewById(R.id.values_text_view);
					
					lKeysView.setText(lKeysText);
					lValuesView.setText(lValuesText);
					
					// Passes no calendar here, unlike refresh, which forwards its own.
					requestRelationsOfElement(null);
					
					lResult = true;
				}
			}
		}
		
		return lResult;
	}
	
	public void refresh(Calendar pCalendar)
	{
		requestRelationsOfElement(pCalendar);
	}
	
	
	/**
	 * mCurrentElem survives a disconnect, so relations are asked for again once the manager is
	 * back.
	 */
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
	{
		if (pClass.equals(VDataService.class))
		{
			VDataService.VDataBinder lBinder = (VDataService.VDataBinder)pBinder;
			mOsmDataManager = lBinder.getOsmDataMan();
			
			requestRelationsOfElement(null);
		}
	}
	
	protected void onServiceDisconnected(Class<?> pClass)
	{
		if (pClass.equals(VDataService.class))
			mOsmDataManager = null;
	}
	
	protected void onUnbindService(Class<?> pClass)
	{
		if (pClass.equals(VDataService.class))
			mOsmDataManager = null;
	}
	
	
	/**
	 * All three are needed: the manager to request data, the view to show it, and the listener to
	 * receive updates. A failure logs a warning.
	 */
	private boolean hasTheBareNecessities()
	{
		boolean lHas = true;
		
		if (mOsmDataManager == null)
			lHas = false;
		
		if (getView() == null)
			lHas = false;
		
		if (mRelationIdsListener == null)
			lHas = false;
		
		if (lHas == false)
            Log.w("vvv", "OsmSpecificView::hasTheBareNecessities() will return false.");
		
        return lHas;
    }
	
	
	private void requestRelationsOfElement(Calendar pCalendar)
	{
		// Stored before the check so that updateRelationIds can reuse it for each relation
		// request.
		mCalendar = pCalendar;
		
		if (hasTheBareNecessities())
		{
			if (mCurrentElem != null)
			{
				VOsmDataManager.LoadedElement lElem = null;
				// The relations come back in full, so those already listed must not stay.
				mRelations.clear();
				
				// Other element kinds leave lElem null, and updateRelationIds then only refreshes
				// the texts.
				if (mCurrentElem instanceof Node)
					lElem = mOsmDataManager.requestRelationsOfNode("OverpassQL", mCurrentElem.id, mRelationIdsListener, pCalendar);
				else if (mCurrentElem instanceof Way)
					lElem = mOsmDataManager.requestRelationsOfWay("OverpassQL", mCurrentElem.id, mRelationIdsListener, pCalendar);
				
				// The direct result is handled the same way as later updates from the listener, so
				// data that is already loaded shows at once.
				updateRelationIds(lElem);
			}
		}
	}
	
	
	/**
	 * Each update with relation ids leads to requests for the full relations.
	 */
	private VOsmDataManager.OnUpdateListener mRelationIdsListener = new VOsmDataManager.OnUpdateListener()
	{
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
		{
			updateRelationIds(pElement);
		}
	};


	// Receives each loaded relation and refreshes the shown relation texts.
	private VOsmDataManager.OnUpdateListener mRelationListener = new VOsmDataManager.OnUpdateListener()
	{
		public void onUpdate(VOsmDataManager.LoadedElement pElement, int pSource)
		{
			updateRelation(pElement);
			updateRelationTexts();
		}
	};
	
	
	private void updateRelationIds(VOsmDataManager.LoadedElement pElement)
	{
		// One requestRelation call is made per relation in the answer. Any data returned at once
		// is added directly, and later data arrives through mRelationListener.
		if (hasTheBareNecessities() && mCurrentElem != null)
		{
			if (pElement != null && pElement.getOsm() != null)
			{
				// Request the full data of every relation the element belongs to.
				for (Relation lRelation : pElement.getOsm().relations.values())
				{
					VOsmDataManager.LoadedElement lElem = mOsmDataManager.requestRelation("OverpassQL", Long.valueOf(lRelation.id), mRelationListener, mCalendar);
					
					updateRelation(lElem);
				}
			}
			
			// Runs even when the answer is empty or null, so the loading text or the count of zero
			// is shown.
			updateRelationTexts();
		}
	}
	
	
	/**
	 * Appends every relation in the loaded data to mRelations.
	 */
	private void updateRelation(VOsmDataManager.LoadedElement pElement)
	{
		if (hasTheBareNecessities() && mCurrentElem != null)
		{
			if (pElement != null && pElement.getOsm() != null)
			{
				for (Relation lRelation : pElement.getOsm().relations.values())
					mRelations.add(lRelation);
			}
		}
	}
	
	private void updateRelationTexts()
	{
		if (hasTheBareNecessities() && mCurrentElem != null)
		{
			View lView = getView();

			if (lView != null)
			{
				TextView lRelationsCount = (TextView)lView.findViewById(R.id.relations_count);
				TextView lKeysView = (TextView)lView.findViewById(R.id.rel_keys_text_view);
				TextView lValuesView = (TextView)lView.findViewById(R.id.rel_values_text_view);
				
				// Both listeners are checked together, because loading is unfinished while either
				// the id lookup or any relation request is still pending.
				Set<VOsmDataManager.OnUpdateListener> lListeners = new HashSet<VOsmDataManager.OnUpdateListener>();
				lListeners.add(mRelationIdsListener);
				lListeners.add(mRelationListener);
				
				boolean lInLoading = mOsmDataManager.listenerInvolveInLoading(lListeners);
				
				if (lInLoading)
				{
					lRelationsCount.setText("Loading…");
					lKeysView.setText("");
					lValuesView.setText("");
				}
				else
				{
					// Shown once loading is over, for example "2 found relation(s)" when
					// mRelations holds two entries.
					String lText = String.format("%d found relation(s)", mRelations.size());
					lRelationsCount.setText(lText);
					
					
					String lKeysText = "";
					String lValuesText = "";
					
					for (Relation lRelation : mRelations)
					{
						// The leading newline is added to both columns, so each relation's block
						// starts after one blank line and the columns stay aligned.
						lKeysText += "\n" + "id" + "\n";
						lValuesText += "\n" + "= " + String.valueOf(lRelation.id) + "\n";
						
						Iterator<Map.Entry<String, String>> lIt = lRelation.keyToValue.entrySet().iterator();
						
						while (lIt.hasNext())
						{
							Map.Entry<String, String> lEntry = lIt.next();
							lKeysText += lEntry.getKey() + "\n";
							lValuesText += "= " + lEntry.getValue() + "\n";
						}
					}
					
					lKeysView.setText(lKeysText);
					lValuesView.setText(lValuesText);
				}
			}
		}
	}
}
