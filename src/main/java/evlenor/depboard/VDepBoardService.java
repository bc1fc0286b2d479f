/*
 * A bound Android service that downloads stop departure boards (JSON) and a messages feed (XML)
 * from the Tisseo web API in background tasks, and caches the results. Callers ask for one stop
 * ref, a list of refs (a see-all set keyed by the sorted list text) or the messages. Each request
 * returns the cached element at once and, when a load is needed, registers an OnUpdateListener and
 * starts a DownloadNextTisseoPassing task. That task parses off the main thread, then
 * onPostExecute updates the per-ref cache, the see-all set and the pending-download counter before
 * notifying listeners. Each element moves from NONE to INLOADING to LOADED or LOADINGHASFAILED.
 */
package evlenor.depboard;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

import evlenor.map.VHelper;
import evlenor.tisseo.DepartureBoardParser;
import evlenor.tisseo.MessagesParser;

public class VDepBoardService extends Service
{
	/**
	 * Element states. getState merges a collection into one: any NONE gives NONE, otherwise
	 * INLOADING outranks LOADINGHASFAILED, which outranks LOADED.
	 */
	public static final int NONE = 0, LOADED = 1, INLOADING = 2, LOADINGHASFAILED = 3;

	/**
	 * The messages element starts null and is created on the first requestMessages call.
	 */
	public VDepBoardService()
	{
		mRefToDepartureBoard = new HashMap<String, LoadedElement>();
		mRefListToDepartureBoardsToSeeAll = new HashMap<String, Map<String, LoadedElement>>();
		mRefToListeners = new HashMap<String, Collection<OnUpdateListener>>();
		mRefInLoading = new HashMap<String, Integer>();

		mMessagesListeners = new ArrayList<OnUpdateListener>();
		mMessagesElement = null;
	}

	private final IBinder mBinder = new VDepartureBoardBinder();

	/**
	 * Called from onPostExecute, so on the main thread. A listener is dropped once called and must
	 * register again to hear a later load.
	 */
	public interface OnUpdateListener
	{
		void onUpdate(LoadedElement element);
	}

	/**
	 * Result and state of one load, either a departure board for a ref or the messages. mType
	 * tells onPostExecute which branch to take.
	 */
	public static class LoadedElement implements Cloneable
	{
		public DepartureBoardParser.DepartureBoard getDepartureBoard()
		{
			return mDepartureBoard;
		}

		public MessagesParser.Messages getMessages()
		{
			return mMessages;
		}

		public String getRef()
		{
			return mRef;
		}

		public int getState()
		{
			return mState;
		}

		/**
		 * super.clone already makes a shallow copy of every field, including mMessages and mType,
		 * so the parsed objects are shared and not duplicated. The catch can only be reached if
		 * cloning throws, which the Cloneable declaration rules out.
		 */
		@Override
		public LoadedElement clone()
		{
			LoadedElement lClone = null;
			try
			{
				lClone = (LoadedElement) super.clone();
				lClone.mRef = mRef;
				lClone.mDepartureBoard = mDepartureBoard;
				lClone.mState = mState;
				lClone.mRefListString = mRefListString;
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
			return lClone;
		}

		private DepartureBoardParser.DepartureBoard mDepartureBoard = null;
		private int mState = NONE;
		private String mRefListString = null;

		private MessagesParser.Messages mMessages = null;
		private LoadingInfo.Type mType;
		private String mRef;

		private LoadedElement(String ref)
		{
			mRef = ref;
			mType = LoadingInfo.Type.depboard;
		}

		private LoadedElement()
		{
			mType = LoadingInfo.Type.messages;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("vvv", "VDepartureBoardService.onBind()");
		return mBinder;
	}

	/**
	 * Lets in-process clients bound through onBind call the request methods directly.
	 */
	public class VDepartureBoardBinder extends Binder
	{
		public VDepBoardService getService()
		{
			return VDepBoardService.this;
		}
	}

	/**
	 * Merges the see-all set's states. NONE means some ref was never loaded, so every ref is
	 * reloaded and gets the listener. INLOADING attaches the listener only to refs still loading:
	 * for [A, B] with A LOADED and B INLOADING, it goes on B alone and nothing new starts. The
	 * listener is called once per ref it is attached to. The returned collection is the map's live
	 * values view. The caller's refList is sorted in place.
	 */
	public Collection<LoadedElement> requestDepartureBoards(List<String> refList, boolean refresh,
			OnUpdateListener listener)
	{
		Collection<LoadedElement> lElemList = getLoadedElementsToSeeAll(refList);

		int lState = getState(lElemList);
		switch (lState)
		{
			case NONE:
				addListeners(refList, listener);
				launchDepBoardLoading(refList);
				break;
			case INLOADING:
				addListeners(getRefInLoading(lElemList), listener);
				break;
			default:
				// LOADED or LOADINGHASFAILED
				if (refresh)
				{
					addListeners(refList, listener);
					launchDepBoardLoading(refList);
				}
		}
		return lElemList;
	}

	/**
	 * Uses the per-ref cache, not the see-all sets. It loads with an empty list string, so the
	 * result never touches any see-all set.
	 */
	public LoadedElement requestDepartureBoard(String ref, boolean refresh, OnUpdateListener listener)
	{
		LoadedElement lElem = requestLoadedElement(ref);
		switch (lElem.mState)
		{
			case NONE:
				addListener(ref, listener);
				launchDepBoardLoading(ref, "");
				break;
			case INLOADING:
				addListener(ref, listener);
				break;
			default:
				// LOADED or LOADINGHASFAILED
				if (refresh)
				{
					addListener(ref, listener);
					launchDepBoardLoading(ref, "");
				}
		}
		return lElem;
	}

	/**
	 * Without refresh, a loaded element is still reloaded once its messages' expirationDate is
	 * before now. A failed element has no messages, so it is only retried when refresh is set.
	 */
	public LoadedElement requestMessages(boolean refresh, OnUpdateListener listener)
	{
		if (mMessagesElement == null)
		{
			mMessagesElement = new LoadedElement();
		}

		switch (mMessagesElement.mState)
		{
			case NONE:
				mMessagesListeners.add(listener);
				launchMessagesLoading();
				break;
			case INLOADING:
				mMessagesListeners.add(listener);
				break;
			default:
				// LOADED or LOADINGHASFAILED
				if (refresh)
				{
					mMessagesListeners.add(listener);
					launchMessagesLoading();
				}
				else
				{
					if (mMessagesElement.getMessages() != null)
					{
						if (mMessagesElement.getMessages().expirationDate.before(Calendar.getInstance()))
						{
							mMessagesListeners.add(listener);
							launchMessagesLoading();
						}
					}
				}
		}

		return mMessagesElement;
	}

	/**
	 * An empty collection sets no flag and yields NONE. For example, [LOADED, LOADINGHASFAILED]
	 * yields LOADINGHASFAILED.
	 */
	public int getState(Collection<LoadedElement> elemList)
	{
		boolean lNone = false;
		boolean lInLoading = false;
		boolean lLoadingHasFailed = false;
		boolean lLoaded = false;
		for (Iterator<LoadedElement> lElemIt = elemList.iterator(); lElemIt.hasNext();)
		{
			LoadedElement lElem = lElemIt.next();
			switch (lElem.mState)
			{
				case NONE:
					lNone = true;
					break;
				case LOADED:
					lLoaded = true;
					break;
				case INLOADING:
					lInLoading = true;
					break;
				case LOADINGHASFAILED:
					lLoadingHasFailed = true;
					break;
				default:
					break;
			}
		}

		int lResult = NONE;
		if (!lNone)
		{
			if (lInLoading)
			{
				lResult = INLOADING;
			}
			else if (lLoadingHasFailed)
			{
				lResult = LOADINGHASFAILED;
			}
			else if (lLoaded)
			{
				lResult = LOADED;
			}
		}

		return lResult;
	}

	public void setState(Collection<LoadedElement> elemList, int state)
	{
		for (Iterator<LoadedElement> lElemIt = elemList.iterator(); lElemIt.hasNext();)
		{
			LoadedElement lElem = lElemIt.next();
			lElem.mState = state;
		}
	}

	/**
	 * Creates a NONE element on first lookup, so it never returns null.
	 */
	private LoadedElement requestLoadedElement(String ref)
	{
		if (!mRefToDepartureBoard.containsKey(ref))
		{
			mRefToDepartureBoard.put(ref, new LoadedElement(ref));
		}
		return mRefToDepartureBoard.get(ref);
	}

	/**
	 * Because the key is the sorted list text, [B, A] and [A, B] share one set. A duplicate ref
	 * collapses into one entry. The set's elements are separate objects from those in
	 * mRefToDepartureBoard.
	 */
	private Collection<LoadedElement> getLoadedElementsToSeeAll(List<String> refList)
	{
		String lRefListString = GetRefListString(refList);

		if (!mRefListToDepartureBoardsToSeeAll.containsKey(lRefListString))
		{
			Map<String, LoadedElement> lRefToElem = new HashMap<String, LoadedElement>();
			for (Iterator<String> lRefIt = refList.iterator(); lRefIt.hasNext();)
			{
				String lRef = lRefIt.next();
				lRefToElem.put(lRef, new LoadedElement(lRef));
			}
			mRefListToDepartureBoardsToSeeAll.put(lRefListString, lRefToElem);
		}

		return mRefListToDepartureBoardsToSeeAll.get(lRefListString).values();
	}

	/**
	 * Marks the whole set INLOADING before starting, so a request arriving meanwhile takes the
	 * INLOADING branch. It starts one download per list entry.
	 */
	private void launchDepBoardLoading(List<String> refList)
	{
		Collection<LoadedElement> lElemList = getLoadedElementsToSeeAll(refList);
		setState(lElemList, INLOADING);

		String lRefListString = GetRefListString(refList);
		for (Iterator<String> lRefIt = refList.iterator(); lRefIt.hasNext();)
		{
			String lRef = lRefIt.next();
			launchDepBoardLoading(lRef, lRefListString);
		}
	}

	/**
	 * Increments the pending count for this ref. A single request for A made while A's list
	 * download is running raises it to 2, and onPostExecute then keeps A INLOADING until both
	 * downloads finish.
	 */
	private void launchDepBoardLoading(String ref, String refListString)
	{
		requestLoadedElement(ref).mState = VDepBoardService.INLOADING;

		String lUrl = "http://api.tisseo.fr/v1/stops_schedules.json?operatorCode=#ref&key=YOUR_API_KEY";
		LoadingInfo lLoadingInfo = new LoadingInfo();
		// The #ref placeholder in the template is replaced by the stop ref.
		lLoadingInfo.mUrl = lUrl.replace("#ref", ref);
		lLoadingInfo.mRef = ref;
		lLoadingInfo.mRefListString = refListString;
		lLoadingInfo.mType = LoadingInfo.Type.depboard;

		if (!mRefInLoading.containsKey(ref))
		{
			mRefInLoading.put(ref, 0);
		}
		mRefInLoading.put(ref, mRefInLoading.get(ref) + 1);
		new DownloadNextTisseoPassing().execute(lLoadingInfo);
	}

	/**
	 * Unlike board loads, messages loads have no pending counter. The first load to finish
	 * notifies and clears every registered listener.
	 */
	private void launchMessagesLoading()
	{
		mMessagesElement.mState = INLOADING;

		String lUrl = "http://api.tisseo.fr/v1/messages.xml?key=YOUR_API_KEY&contentFormat=html";
		LoadingInfo lLoadingInfo = new LoadingInfo();
		lLoadingInfo.mUrl = lUrl;
		lLoadingInfo.mType = LoadingInfo.Type.messages;
		new DownloadNextTisseoPassing().execute(lLoadingInfo);
	}

	private void addListeners(List<String> refList, OnUpdateListener listener)
	{
		for (Iterator<String> lRefIt = refList.iterator(); lRefIt.hasNext();)
		{
			addListener(lRefIt.next(), listener);
		}
	}

	private void addListener(String ref, OnUpdateListener listener)
	{
		if (!mRefToListeners.containsKey(ref))
		{
			mRefToListeners.put(ref, new ArrayList<OnUpdateListener>());
		}
		mRefToListeners.get(ref).add(listener);
	}

	/**
	 * Latest element per ref, replaced (not updated) by onPostExecute.
	 */
	private final Map<String, LoadedElement> mRefToDepartureBoard;

	/**
	 * See-all sets keyed by GetRefListString, each mapping ref to its own element.
	 */
	private final Map<String, Map<String, LoadedElement>> mRefListToDepartureBoardsToSeeAll;

	/**
	 * Listeners waiting on each ref. Board listeners from single and list requests share these
	 * lists.
	 */
	private final Map<String, Collection<OnUpdateListener>> mRefToListeners;

	/**
	 * Number of board downloads still pending per ref. An entry exists only while the count is
	 * above zero.
	 */
	private final Map<String, Integer> mRefInLoading;
	private final Collection<OnUpdateListener> mMessagesListeners;
	private LoadedElement mMessagesElement;

	/**
	 * Used by requestDepartureBoards to attach a listener only to refs whose load is still
	 * running.
	 */
	public List<String> getRefInLoading(Collection<LoadedElement> elemList)
	{
		List<String> lRefListInLoading = new ArrayList<String>();
		for (Iterator<LoadedElement> lElemIt = elemList.iterator(); lElemIt.hasNext();)
		{
			LoadedElement lElem = lElemIt.next();
			switch (lElem.mState)
			{
				case INLOADING:
					lRefListInLoading.add(lElem.mRef);
					break;
				default:
					break;
			}
		}

		return lRefListInLoading;
	}

	/**
	 * Sorts the given list in place, then uses its text form, for example "[A, B]", as the see-all
	 * key.
	 */
	private static String GetRefListString(List<String> refList)
	{
		Collections.sort(refList);
		return refList.toString();
	}

	/**
	 * Description of one download handed to the task. mRefListString is empty for a single-ref
	 * load and null for messages.
	 */
	private static class LoadingInfo
	{
		String mRef;
		String mUrl;
		String mRefListString = null;

		enum Type
		{
			messages, depboard
		};

		Type mType;
	}

	private class DownloadNextTisseoPassing extends AsyncTask<LoadingInfo, Void, LoadedElement>
	{

		@Override
		protected LoadedElement doInBackground(LoadingInfo... params)
		{
			// Only the first parameter is read, since each task is started with one LoadingInfo.
			LoadingInfo lLoadingInfo = params[0];

			LoadedElement lElem;
			if (lLoadingInfo.mType == LoadingInfo.Type.depboard)
			{
				lElem = new LoadedElement(lLoadingInfo.mRef);
				lElem.mRefListString = lLoadingInfo.mRefListString;
			}
			else
			{
				lElem = new LoadedElement();
			}

			try
			{
				InputStream lInputStream = VHelper.GetUrlContent(lLoadingInfo.mUrl, ":/?=&");

				if (lLoadingInfo.mType == LoadingInfo.Type.depboard)
				{
					String lString = VHelper.InputStreamToString(lInputStream);
					JSONObject lObject = new JSONObject(lString);
					lElem.mDepartureBoard = DepartureBoardParser.Parse(lObject);
					lElem.mType = LoadingInfo.Type.depboard;
				}
				else
				{
					lElem.mMessages = MessagesParser.Parse(lInputStream);
					lElem.mType = LoadingInfo.Type.messages;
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
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}

			// Each exception caught above leaves the parsed field null, so the state becomes
			// LOADINGHASFAILED. Exceptions that are not caught are not turned into this state.
			if (lLoadingInfo.mType == LoadingInfo.Type.depboard)
			{
				if (lElem.mDepartureBoard == null)
				{
					lElem.mState = LOADINGHASFAILED;
				}
				else
				{
					lElem.mState = LOADED;
				}
			}
			else // messages
			{
				if (lElem.mMessages == null)
				{
					lElem.mState = LOADINGHASFAILED;
				}
				else
				{
					lElem.mState = LOADED;
				}
			}
			return lElem;
		}

		@Override
		protected void onPostExecute(LoadedElement elem)
		{
			if (elem.mType == LoadingInfo.Type.depboard)
			{
				// Saved because the pending-count check below may overwrite elem.mState with
				// INLOADING, while the see-all copy must keep the real outcome.
				final int lDownloadState = elem.mState;
				// mRefInLoading counts downloads still pending per ref. With two pending, the
				// first result drops the count to 1 and stays INLOADING; only the last one
				// reaching 0 removes the entry.
				if (mRefInLoading.containsKey(elem.getRef())) // this ref is in loading
				{
					mRefInLoading.put(elem.getRef(), mRefInLoading.get(elem.getRef()) - 1);
					if (mRefInLoading.get(elem.getRef()) == 0)
					{
						mRefInLoading.remove(elem.getRef());
					}
					else
					{
						elem.mState = VDepBoardService.INLOADING;
					}
				}

				// Earlier callers still hold the old element object, so they see this result only
				// through their listener.
				mRefToDepartureBoard.put(elem.getRef(), elem);

				// An empty string marks a single-ref load, which does not update any see-all set.
				if (elem.mRefListString.length() > 0)
				{
					if (!mRefListToDepartureBoardsToSeeAll.containsKey(elem.mRefListString))
					{
						Log.e("vvv", "VDepartureBoardService, mRefListToDepartureBoardsToSeeAll does not contains "
								+ elem.mRefListString);
					}
					else
					{
						// Stores a separate copy so setState on a see-all collection does not
						// change the element kept in mRefToDepartureBoard. The copy is shallow:
						// both share the same DepartureBoard. It keeps this download's own
						// state, since a download of the ref alone or for another list never
						// updates this set.
						LoadedElement lElem = elem.clone();
						lElem.mState = lDownloadState;
						mRefListToDepartureBoardsToSeeAll.get(lElem.mRefListString).put(lElem.getRef(), lElem);
					}
				}

				if (mRefToListeners.containsKey(elem.getRef()))
				{
					// All listeners for the ref are removed before any is called, so each is
					// called once and may register again from onUpdate.
					Collection<OnUpdateListener> lListeners = mRefToListeners.remove(elem.getRef());
					for (Iterator<OnUpdateListener> lIt = lListeners.iterator(); lIt.hasNext();)
					{
						lIt.next().onUpdate(elem);
					}
				}
			}
			else
			{
				// Replaces the element, so an object returned earlier by requestMessages keeps its
				// old state.
				mMessagesElement = elem;
				// Cleared before the listeners are called, so each listener is notified once per
				// load and may register again from onUpdate.
				Collection<OnUpdateListener> lListeners = new ArrayList<OnUpdateListener>(mMessagesListeners);
				mMessagesListeners.clear();
				for (Iterator<OnUpdateListener> lIt = lListeners.iterator(); lIt.hasNext();)
				{
					lIt.next().onUpdate(elem);
				}
			}
		}
	}
}
