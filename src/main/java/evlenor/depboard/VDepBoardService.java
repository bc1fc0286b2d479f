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
	 * Load states shared by standalone, see-all and message elements.
	 */
	public static final int NONE = 0, LOADED = 1, INLOADING = 2, LOADINGHASFAILED = 3;

	public VDepBoardService()
	{
		_refToDepartureBoard = new HashMap<String, LoadedElement>();
		_refListToDepartureBoardsToSeeAll = new HashMap<String, Map<String, LoadedElement>>();
		_refToListeners = new HashMap<String, Collection<OnUpdateListener>>();
		_refInLoading = new HashMap<String, Integer>();

		_messagesListeners = new ArrayList<OnUpdateListener>();
		_messagesElement = null;
	}

	private final IBinder _mBinder = new VDepartureBoardBinder();

	public interface OnUpdateListener
	{
		void onUpdate(LoadedElement element);
	}

	public static class LoadedElement implements Cloneable
	{
		public DepartureBoardParser.DepartureBoard getDepartureBoard()
		{
			return _departureBoard;
		}

		public MessagesParser.Messages getMessages()
		{
			return _messages;
		}

		public String getRef()
		{
			return _ref;
		}

		public int getState()
		{
			return _state;
		}

		@Override
		public LoadedElement clone()
		{
			LoadedElement lClone = null;
			try
			{
				lClone = (LoadedElement) super.clone();
				lClone._ref = _ref;
				lClone._departureBoard = _departureBoard;
				lClone._state = _state;
				lClone._refListString = _refListString;
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
			return lClone;
		}

		private DepartureBoardParser.DepartureBoard _departureBoard = null;
		private int _state = NONE;
		private String _refListString = null;

		private MessagesParser.Messages _messages = null;
		private LoadingInfo.Type _type;
		private String _ref;

		/**
		 * Constructor for departure boards. The no-argument one is for messages and leaves the ref
		 * null.
		 */
		private LoadedElement(String ref)
		{
			_ref = ref;
			_type = LoadingInfo.Type.depboard;
		}

		private LoadedElement()
		{
			_type = LoadingInfo.Type.messages;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		Log.d("vvv", "VDepartureBoardService.onBind()");
		return _mBinder;
	}

	public class VDepartureBoardBinder extends Binder
	{
		public VDepBoardService getService()
		{
			return VDepBoardService.this;
		}
	}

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
				// Registers only on refs still loading; refs already finished will not report
				// again, so a listener on them would never fire.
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

	public LoadedElement requestDepartureBoard(String ref, boolean refresh, OnUpdateListener listener)
	{
		LoadedElement lElem = requestLoadedElement(ref);
		switch (lElem._state)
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

	public LoadedElement requestMessages(boolean refresh, OnUpdateListener listener)
	{
		if (_messagesElement == null)
		{
			_messagesElement = new LoadedElement();
		}

		switch (_messagesElement._state)
		{
			case NONE:
				_messagesListeners.add(listener);
				launchMessagesLoading();
				break;
			case INLOADING:
				_messagesListeners.add(listener);
				break;
			default:
				// LOADED or LOADINGHASFAILED
				if (refresh)
				{
					_messagesListeners.add(listener);
					launchMessagesLoading();
				}
				else
				{
					// Without refresh, a LOADED result is reloaded only once its expirationDate
					// has passed. A failed load leaves messages null and is retried only with
					// refresh.
					if (_messagesElement.getMessages() != null)
					{
						if (_messagesElement.getMessages().expirationDate.before(Calendar.getInstance()))
						{
							_messagesListeners.add(listener);
							launchMessagesLoading();
						}
					}
				}
		}

		return _messagesElement;
	}

	/**
	 * Returns NONE if any element is NONE, or if the collection is empty. Otherwise INLOADING wins
	 * over LOADINGHASFAILED, which wins over LOADED.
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
			switch (lElem._state)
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

	public void setState(Collection<LoadedElement> elemList, int Val)
	{
		for (Iterator<LoadedElement> lElemIt = elemList.iterator(); lElemIt.hasNext();)
		{
			LoadedElement lElem = lElemIt.next();
			lElem._state = Val;
		}
	}

	private LoadedElement requestLoadedElement(String ref)
	{
		if (!_refToDepartureBoard.containsKey(ref))
		{
			_refToDepartureBoard.put(ref, new LoadedElement(ref));
		}
		return _refToDepartureBoard.get(ref);
	}

	private Collection<LoadedElement> getLoadedElementsToSeeAll(List<String> refList)
	{
		String lRefListString = GetRefListString(refList);

		if (!_refListToDepartureBoardsToSeeAll.containsKey(lRefListString))
		{
			Map<String, LoadedElement> lRefToElem = new HashMap<String, LoadedElement>();
			for (Iterator<String> lRefIt = refList.iterator(); lRefIt.hasNext();)
			{
				String lRef = lRefIt.next();
				lRefToElem.put(lRef, new LoadedElement(lRef));
			}
			_refListToDepartureBoardsToSeeAll.put(lRefListString, lRefToElem);
		}

		return _refListToDepartureBoardsToSeeAll.get(lRefListString).values();
	}

	/**
	 * Marks the whole see-all set INLOADING first, then starts one download per ref. Each download
	 * carries the list key, so its result also fills that set.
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

	private void launchDepBoardLoading(String ref, String refListString)
	{
		// Also marks the standalone element for the ref, so single-ref requests see this load as
		// pending.
		requestLoadedElement(ref)._state = VDepBoardService.INLOADING;

		String lUrl = "http://api.tisseo.fr/v1/stops_schedules.json?operatorCode=#ref&key=YOUR_API_KEY";
		LoadingInfo lLoadingInfo = new LoadingInfo();
		lLoadingInfo._url = lUrl.replace("#ref", ref);
		lLoadingInfo._ref = ref;
		lLoadingInfo._refListString = refListString;
		lLoadingInfo._type = LoadingInfo.Type.depboard;

		if (!_refInLoading.containsKey(ref))
		{
			_refInLoading.put(ref, 0);
		}
		// Increments for every start, including repeated refreshes of a ref already loading;
		// onPostExecute decrements once per result.
		_refInLoading.put(ref, _refInLoading.get(ref) + 1);
		new DownloadNextTisseoPassing().execute(lLoadingInfo);
	}

	private void launchMessagesLoading()
	{
		_messagesElement._state = INLOADING;

		String lUrl = "http://api.tisseo.fr/v1/messages.xml?key=YOUR_API_KEY&contentFormat=html";
		LoadingInfo lLoadingInfo = new LoadingInfo();
		lLoadingInfo._url = lUrl;
		lLoadingInfo._type = LoadingInfo.Type.messages;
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
		if (!_refToListeners.containsKey(ref))
		{
			_refToListeners.put(ref, new ArrayList<OnUpdateListener>());
		}
		_refToListeners.get(ref).add(listener);
	}

	private final Map<String, LoadedElement> _refToDepartureBoard;

	private final Map<String, Map<String, LoadedElement>> _refListToDepartureBoardsToSeeAll;

	private final Map<String, Collection<OnUpdateListener>> _refToListeners;

	private final Map<String, Integer> _refInLoading;
	private final Collection<OnUpdateListener> _messagesListeners;
	private LoadedElement _messagesElement;

	public List<String> getRefInLoading(Collection<LoadedElement> elemList)
	{
		List<String> lRefListInLoading = new ArrayList<String>();
		for (Iterator<LoadedElement> lElemIt = elemList.iterator(); lElemIt.hasNext();)
		{
			LoadedElement lElem = lElemIt.next();
			switch (lElem._state)
			{
				case INLOADING:
					lRefListInLoading.add(lElem._ref);
					break;
				default:
					break;
			}
		}

		return lRefListInLoading;
	}

	private static String GetRefListString(List<String> refList)
	{
		// Sorts the caller's list in place so the key ignores order: ["B", "A"] and ["A", "B"]
		// both give "[A, B]". The caller's list is reordered as a side effect.
		Collections.sort(refList);
		return refList.toString();
	}

	private static class LoadingInfo
	{
		String _ref;
		String _url;
		String _refListString = null;

		enum Type
		{
			messages, depboard
		};

		Type _type;
	}

	/**
	 * Runs each download off the UI thread; doInBackground builds a fresh element and never
	 * touches the service maps, which are only read and written again in onPostExecute on the UI
	 * thread.
	 */
	private class DownloadNextTisseoPassing extends AsyncTask<LoadingInfo, Void, LoadedElement>
	{

		@Override
		protected LoadedElement doInBackground(LoadingInfo... params)
		{
			LoadingInfo lLoadingInfo = params[0];

			LoadedElement lElem;
			if (lLoadingInfo._type == LoadingInfo.Type.depboard)
			{
				lElem = new LoadedElement(lLoadingInfo._ref);
				lElem._refListString = lLoadingInfo._refListString;
			}
			else
			{
				lElem = new LoadedElement();
			}

			try
			{
				InputStream lInputStream = VHelper.GetUrlContent(lLoadingInfo._url, ":/?=&");

				if (lLoadingInfo._type == LoadingInfo.Type.depboard)
				{
					String lString = VHelper.InputStreamToString(lInputStream);
					JSONObject lObject = new JSONObject(lString);
					lElem._departureBoard = DepartureBoardParser.Parse(lObject);
					lElem._type = LoadingInfo.Type.depboard;
				}
				else
				{
					lElem._messages = MessagesParser.Parse(lInputStream);
					lElem._type = LoadingInfo.Type.messages;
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

			// Any caught exception leaves the parsed value null, which is what turns the result
			// into LOADINGHASFAILED.
			if (lLoadingInfo._type == LoadingInfo.Type.depboard)
			{
				if (lElem._departureBoard == null)
				{
					lElem._state = LOADINGHASFAILED;
				}
				else
				{
					lElem._state = LOADED;
				}
			}
			else // messages
			{
				if (lElem._messages == null)
				{
					lElem._state = LOADINGHASFAILED;
				}
				else
				{
					lElem._state = LOADED;
				}
			}
			return lElem;
		}

		@Override
		protected void onPostExecute(LoadedElement elem)
		{
			if (elem._type == LoadingInfo.Type.depboard)
			{
				final int lDownloadState = elem._state;
				// _refInLoading counts downloads still pending per ref. With two pending, the
				// first result drops the count to 1 and stays INLOADING; only the last one
				// reaching 0 removes the entry.
				if (_refInLoading.containsKey(elem.getRef())) // this ref is in loading
				{
					_refInLoading.put(elem.getRef(), _refInLoading.get(elem.getRef()) - 1);
					if (_refInLoading.get(elem.getRef()) == 0)
					{
						_refInLoading.remove(elem.getRef());
					}
					else
					{
						elem._state = VDepBoardService.INLOADING;
					}
				}

				// Replaces the stored element with a new object, so elements handed out earlier
				// are not updated; callers get the new one through onUpdate.
				_refToDepartureBoard.put(elem.getRef(), elem);

				// Single-ref loads pass "" as the list key, so only list loads update a see-all
				// map.
				if (elem._refListString.length() > 0)
				{
					if (!_refListToDepartureBoardsToSeeAll.containsKey(elem._refListString))
					{
						Log.e("vvv", "VDepartureBoardService, mRefListToDepartureBoardsToSeeAll does not contains "
								+ elem._refListString);
					}
					else
					{
						// Stores a separate copy so setState on a see-all collection does not
						// change the element kept in _refToDepartureBoard. The copy is shallow:
						// both share the same DepartureBoard. It keeps this download's own
						// state, since a download of the ref alone or for another list never
						// updates this set.
						LoadedElement lElem = elem.clone();
						lElem._state = lDownloadState;
						_refListToDepartureBoardsToSeeAll.get(lElem._refListString).put(lElem.getRef(), lElem);
					}
				}

				if (_refToListeners.containsKey(elem.getRef()))
				{
					// Listeners are removed before being called, so each is notified at most once
					// per registration and must request again for later updates.
					Collection<OnUpdateListener> lListeners = _refToListeners.remove(elem.getRef());
					for (Iterator<OnUpdateListener> lIt = lListeners.iterator(); lIt.hasNext();)
					{
						lIt.next().onUpdate(elem);
					}
				}
			}
			else
			{
				_messagesElement = elem;
				// Cleared before the listeners are called, so each listener is notified once per
				// load and may register again from onUpdate.
				Collection<OnUpdateListener> lListeners = new ArrayList<OnUpdateListener>(_messagesListeners);
				_messagesListeners.clear();
				for (Iterator<OnUpdateListener> lIt = lListeners.iterator(); lIt.hasNext();)
				{
					lIt.next().onUpdate(elem);
				}
			}
		}
	}
}
