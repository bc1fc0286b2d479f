/*
 * Shows the transport network's messages in a list inside a drawer fragment, fed by a bound
 * VDepBoardService. Once both the list adapter (made in onCreateView) and the service (set in
 * onServiceConnected) exist, requestMessages asks the service for messages. The returned element
 * and the later listener updates all go through updateMessages, which stores them, redraws the
 * progress and failure views and refills the adapter. Refilling sorts by MessageComparator, then
 * either keeps the messages touching the registered line refs and reports a summary to the
 * Listener, or keeps every non-communication message. Scroll position is saved on pause and
 * restored after non-forced loads, and tapping a row opens ShowMessage.
 */
package evlenor.tisseo;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import evlenor.depboard.R;
import evlenor.depboard.VDepBoardActivity;
import evlenor.depboard.VDepBoardService;
import evlenor.settings.SettingsActivity;
import evlenor.utils.FineProgressBar;

public class MessagesFragment extends VDepBoardActivity.DrawerFragment
{
	private VDepBoardService mDepBoardService = null;
	

	private Listener mListener = null;
	private MessagesParser.Messages mMessages = null;
	private MessagesAdapter mAdapter = null;
	private MessageComparator mComparator = new MessageComparator(); 
	/**
	 * When true, the list shows only messages on lines in mLineRefs and reports a summary; when
	 * false it shows all non-communication messages.
	 */
	private boolean mUseLineRef = false;
	/**
	 * Holds refs in upper case so they match upper-cased line short names.
	 */
	private Set<String> mLineRefs = new HashSet<String>();
	
	/**
	 * Cleared by a forced refresh so that a user-requested reload does not jump the list back to
	 * the position saved at the last pause.
	 */
	private boolean mEnableRestoreScrollPosition = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addServiceToBind(VDepBoardService.class);
	}

	@Override
	public void setOverlayMarginTop(int marginTopInPixels) {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState)
	{
		View lView = inflater.inflate(R.layout.messages_fragment, container, false);
		View lVariousTextView = lView.findViewById(R.id.variousTextView);
		// Hidden until a load fails; tapping it forces a reload.
		lVariousTextView.setVisibility(View.GONE);
		lVariousTextView.setOnClickListener(mListenerToRefresh );
		List<MessagesParser.Message> lMessages = new ArrayList<MessagesParser.Message>();
		ListView lListView = (ListView)lView.findViewById(R.id.messagesListView);
		mAdapter = new MessagesAdapter(getActivity(), android.R.layout.simple_list_item_1, lMessages);
		lListView.setAdapter(mAdapter);
		// Does nothing while the service is not bound. onServiceConnected repeats the call, so
		// whichever of the two comes last performs the first request.
		requestMessages(false);
		
		return lView;
	}
	
	@Override
	public void onPause()
	{
		final View lView = getView();
		// Without a view there is no list position to save.
		if (lView != null)
		{
			SharedPreferences lPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor lEditor = lPrefs.edit();
			ListView lListView = (ListView)lView.findViewById(R.id.messagesListView);
			final int lFirstVisiblePosition = lListView.getFirstVisiblePosition();
			View lChildView = lListView.getChildAt(0);
			// Top is the pixel offset of the first visible row, so the restore lands on the same
			// partial scroll and not just the same row; an empty list stores 0.
			final int lTop = lChildView != null ? lChildView.getTop() : 0; 
			lEditor.putInt("FirstVisiblePosition", lFirstVisiblePosition);
			lEditor.putInt("Top", lTop);
			// Saved under the keys that restoreScrollPosition reads back.
			lEditor.commit();
		}
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
	{
		menuInflater.inflate(R.menu.main_option_menu, menu);
		final MenuItem lItem = menu.findItem(R.id.menu_item_refresh);
		lItem.setVisible(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean lHandled = true;
		switch (item.getItemId())
		{
			case R.id.menu_item_refresh:
				refresh();
				break;

			case R.id.menu_item_settings:
				Intent lIntent = new Intent(getActivity(), SettingsActivity.class);
				startActivity(lIntent);
				break;

			default:
				lHandled = super.onOptionsItemSelected(item);
		}
		return lHandled;
	}

	public void setUseLineRef(boolean pUse)
	{
		mUseLineRef = pUse;
	}
	
	@SuppressLint("DefaultLocale") 
	public void addLineRef(String pRef)
	{
		// Upper-casing makes refs case-insensitive: "a12" and "A12" are the same ref, and a
		// duplicate neither changes the set nor refilters the list.
		final String lUpperCase = pRef.toUpperCase();
		if (!mLineRefs.contains(lUpperCase))
		{
			mLineRefs.add(lUpperCase);
			// Requires onCreateView to have run, because updateMessages uses mAdapter.
			updateMessages();
		}
	}
	
	public void setListener(Listener pListener)
	{
		mListener = pListener;
	}

	public interface Listener
	{
		/**
		 * pMessagesCount is the number of listed messages; on a failed load it is 1, with an empty
		 * summary.
		 */
		void onSummaryChanged(String pLinesSummary, int pMessagesCount);
		void onLoadingStateChanged(int pState);
	}

	public void refresh()
	{
		requestMessages(true);
	}

	/**
	 * The icon and the visible info text follow the same precedence: importance level first, then
	 * scope.
	 */
	public static void ShowMessage(final MessagesParser.Message pMessage, final Context pContext)
	{
		final Dialog lDialog = new Dialog(pContext);
		// The left-icon feature must be requested before setContentView, and
		// setFeatureDrawableResource comes after both.
		lDialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);
		lDialog.setContentView(R.layout.message);
		int lResId = MessagesItemView.GetIcon32Resource(pMessage);
		lDialog.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,lResId);
		
		final TextView lImportantInfo = (TextView) lDialog.findViewById(R.id.textViewImportantInfo);
		final TextView lGlobalInfo = (TextView) lDialog.findViewById(R.id.textViewGlobalInfo);
		final TextView lEventInfo = (TextView) lDialog.findViewById(R.id.textViewEventInfo);
		final TextView lLineInfo = (TextView) lDialog.findViewById(R.id.textViewLineInfo);

		// Importance wins over scope, so an important line-scoped message shows only the important
		// text. Any scope other than global, event or line hides all four texts.
		if (pMessage.importanceLevel == MessagesParser.ImportanceLevel.important)
		{
			lImportantInfo.setVisibility(View.VISIBLE);
			lGlobalInfo.setVisibility(View.GONE);
			lEventInfo.setVisibility(View.GONE);
			lLineInfo.setVisibility(View.GONE);
		} else if (pMessage.scope == MessagesParser.Scope.global)
		{
			lImportantInfo.setVisibility(View.GONE);
			lGlobalInfo.setVisibility(View.VISIBLE);
			lEventInfo.setVisibility(View.GONE);
			lLineInfo.setVisibility(View.GONE);
		} else if (pMessage.scope == MessagesParser.Scope.event)
		{
			lImportantInfo.setVisibility(View.GONE);
			lGlobalInfo.setVisibility(View.GONE);
			lEventInfo.setVisibility(View.VISIBLE);
			lLineInfo.setVisibility(View.GONE);
		} else if (pMessage.scope == MessagesParser.Scope.line)
		{
			lImportantInfo.setVisibility(View.GONE);
			lGlobalInfo.setVisibility(View.GONE);
			lEventInfo.setVisibility(View.GONE);
			lLineInfo.setVisibility(View.VISIBLE);
		} else
		{
			lImportantInfo.setVisibility(View.GONE);
			lGlobalInfo.setVisibility(View.GONE);
			lEventInfo.setVisibility(View.GONE);
			lLineInfo.setVisibility(View.GONE);
		}
			
		HorizontalScrollView lUrlScrollView = (HorizontalScrollView) lDialog.findViewById(R.id.urlScrollView);
		lUrlScrollView.setHorizontalScrollBarEnabled(false);
		TextView lTextViewUrl = (TextView) lDialog.findViewById(R.id.textViewUrl);
		
		if (pMessage.url == null)
		{
			lTextViewUrl.setVisibility(View.GONE);
		}
		else
		{
			lTextViewUrl.setVisibility(View.VISIBLE);
			lTextViewUrl.setMovementMethod(LinkMovementMethod.getInstance());
			// The URL serves as both link target and shown text, and LinkMovementMethod makes the
			// link tappable.
			final String lHtml = String.format("<a target=\"_blank\" href=\"%s\">%s</a>", pMessage.url, pMessage.url);
			lTextViewUrl.setText(Html.fromHtml(lHtml));
		}
		final TextView lTextView = (TextView)lDialog.findViewById(R.id.textViewContent);
		lTextView.setMovementMethod(LinkMovementMethod.getInstance());
		// Content is HTML with tappable links; a null content leaves the layout's own text.
		if (pMessage.content != null)
			lTextView.setText(Html.fromHtml(pMessage.content));
		Button lButton = (Button)lDialog.findViewById(R.id.buttonOk);
		lButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lDialog.dismiss();
			}
		});
		// A null title leaves the dialog title unset.
		if (pMessage.title != null)
			lDialog.setTitle(pMessage.title);
		lDialog.show();
	}
	
	@Override
	protected void onServiceConnected(Class<?> pClass, IBinder pBinder)
	{
		// Only this service is handled. Once it is bound, a first non-forced request is made,
		// which covers a view that was created before the binding.
		if (pClass.equals(VDepBoardService.class))
		{
			VDepBoardService.VDepartureBoardBinder lBinder = (VDepBoardService.VDepartureBoardBinder)pBinder;
			mDepBoardService = lBinder.getService();
			requestMessages(false);
		}
	}

	@Override
	protected void onServiceDisconnected(Class<?> pClass)
	{
		if (pClass.equals(VDepBoardService.class))
		{
			// Clearing the reference makes requestMessages a no-op until the service is bound
			// again.
			mDepBoardService = null;
		}
	}

	@Override
	protected void onUnbindService(Class<?> pClass)
	{
		if (pClass.equals(VDepBoardService.class))
		{
			mDepBoardService = null;
		}
	}
	
	private void requestMessages(boolean pRefresh)
	{
		if ((mDepBoardService != null) && (mAdapter != null))
		{
			// A forced refresh turns off scroll restore for this load and the updates it triggers,
			// until the next non-forced request.
			mEnableRestoreScrollPosition = !pRefresh;
			// The returned element is shown at once, and mMessagesListener routes the service's
			// later updates through the same updateMessages.
			VDepBoardService.LoadedElement lElem =
					mDepBoardService.requestMessages(pRefresh, mMessagesListener); 
			updateMessages(lElem);
		}
	}

	private final VDepBoardService.OnUpdateListener mMessagesListener = new VDepBoardService.OnUpdateListener()
	{
		@Override
		public void onUpdate(VDepBoardService.LoadedElement pElem)
		{
			MessagesFragment.this.updateMessages(pElem);
		}
	};

	private final View.OnClickListener mSelectedMessageListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View pView)
		{
			// The tag was set by MessagesAdapter.getView, so it holds the message of the tapped
			// row.
			MessagesParser.Message lMessage = (MessagesParser.Message)pView.getTag();
			ShowMessage(lMessage, getActivity());
		}
	};

	private final View.OnClickListener mListenerToRefresh = new View.OnClickListener()
	{
		@Override
		public void onClick(View pView)
		{
			refresh();
		}
	};

	private void updateMessages(VDepBoardService.LoadedElement pElem)
	{
		// Updates that arrive while the fragment has no view are dropped; onCreateView requests
		// again once the view exists.
		final View lView = getView();
		if (lView != null)
		{
			// Stored even if the filter then shows none of them, so addLineRef can refilter
			// without a new request.
			mMessages = pElem.getMessages();
			updateMessages();
			FineProgressBar lFineProgressBar = (FineProgressBar)lView.findViewById(R.id.fineProgressBar);
			// INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
			// loading ends.
			if (pElem.getState() == VDepBoardService.INLOADING)
				lFineProgressBar.setVisibility(View.VISIBLE);
			else
				lFineProgressBar.setVisibility(View.INVISIBLE);

			if (mListener != null)
				mListener.onLoadingStateChanged(pElem.getState());

			TextView lVariousTextView = (TextView)lView.findViewById(R.id.variousTextView);
			switch (pElem.getState())
			{
				// Any state other than a failure hides the retry text. A failure shows it and
				// reports an empty summary with a count of 1 to the listener.
				default:
					lVariousTextView.setVisibility(View.GONE);
					break;
					
				case VDepBoardService.LOADINGHASFAILED:
					lVariousTextView.setText(R.string.network_info_loading_failed_click_to_refresh);
					lVariousTextView.setVisibility(View.VISIBLE);
					if (mListener != null)
						mListener.onSummaryChanged("", 1);
					break;
			}
		}
	}

	@SuppressLint("DefaultLocale") 
	private void updateMessages()
	{
		// The adapter is always emptied first, so with no messages loaded the list ends up empty
		// and the scroll position is left as it is.
		mAdapter.clear();
		if (mMessages != null)
		{
			// A copy is sorted, so the list held by mMessages keeps its order.
			List<MessagesParser.Message> lMessages = new ArrayList<MessagesParser.Message>(mMessages.messages);
			Collections.sort(lMessages, mComparator);

			if (mUseLineRef)
			{
				final List<String> lConcernedRefs = new ArrayList<String>();
				for (MessagesParser.Message lMessage : lMessages)
				{
					// Messages with no lines never appear in line-ref mode.
					if (lMessage.lines != null)
					{
						boolean lAdd = false;
						for (MessagesParser.Line lLine : lMessage.lines)
						{
							// A line without a short name matches no ref.
							if (lLine.shortName == null)
								continue;
							final String lLineRef = lLine.shortName.toUpperCase();
							if (mLineRefs.contains(lLineRef))
							{
								lAdd = true;
								// A ref is added once, whatever the number of matching messages.
								// So with refs {"A"} and two messages on line A, the summary lists
								// "A" and the count is 2.
								if (!lConcernedRefs.contains(lLineRef))
									lConcernedRefs.add(lLineRef);
							}
						}
						if (lAdd)
							mAdapter.add(lMessage);
					}
				}
				if (mListener != null)
				{
					// The summary is the "about" string followed by the matched refs in the order
					// they are first met in the sorted messages, joined by ", ".
					String lSummary = getResources().getString(R.string.network_info_about);
					boolean lFirst = true;
					for (String lRef : lConcernedRefs)
					{
						if (!lFirst)
							lSummary += ", ";
						lSummary += lRef;
						lFirst = false;
					}
					// The count is of listed messages, not of refs.
					final int lMessagesCount = mAdapter.getCount();
					mListener.onSummaryChanged(lSummary, lMessagesCount);
				}
			}
			else
			{
				for (MessagesParser.Message lMessage : lMessages)
				{
					// Outside line-ref mode every message except communication-type ones is
					// listed, whatever its lines.
					if (lMessage.type != MessagesParser.Type.communication)
						mAdapter.add(lMessage);
				}
			}
			// Runs after every refill, so while restore is enabled each update sets the list back
			// to the saved position.
			restoreScrollPosition();
		}
	}

	private void restoreScrollPosition()
	{
		if (mEnableRestoreScrollPosition)
		{
			final View lView = getView();
			if (lView != null)
			{
				final SharedPreferences lPrefs = getActivity().getPreferences(Context.MODE_PRIVATE);
				final int lFirstVisiblePosition = lPrefs.getInt("FirstVisiblePosition", 0);
				final int lTop = lPrefs.getInt("Top", 0);
				final ListView lListView = (ListView)lView.findViewById(R.id.messagesListView);
				// Puts the saved row at the saved pixel offset; with nothing saved it goes to row
				// 0 at the top.
				lListView.setSelectionFromTop(lFirstVisiblePosition, lTop);
			}
		}
	}

	private class MessagesAdapter extends ArrayAdapter<MessagesParser.Message>
	{
		public MessagesAdapter(Context pContext, int pTextViewResourceId, List<MessagesParser.Message> pOjects)
		{
			super(pContext, pTextViewResourceId, pOjects);
		}
		
		@Override
		public View getView(int pPosition, View pConvertView, ViewGroup pParent)
		{
			// Rows are always MessagesItemView, so a recycled view can be cast directly. A fresh
			// row gets the click listener once, and reuse keeps it.
			MessagesItemView lView = (MessagesItemView)pConvertView;
			if (lView == null)
			{
				lView = new MessagesItemView(getActivity());
				lView.setOnClickListener(mSelectedMessageListener);
			}
			MessagesParser.Message lMessage = getItem(pPosition);
			// The tag links the row to its current message for mSelectedMessageListener, so it is
			// reset on every bind.
			lView.setTag(lMessage);
			lView.setMessage(lMessage);
			return lView;
		}
	}

	/**
	 * Orders messages by comparing a string key built from each one, so when every other part ties
	 * the raw title decides.
	 */
	private static class MessageComparator implements Comparator<MessagesParser.Message>
	{
		@Override
		public int compare(MessagesParser.Message pMessage1, MessagesParser.Message pMessage2)
		{
			final String lMessageString1 = messageToString(pMessage1);
			final String lMessageString2 = messageToString(pMessage2);
			return lMessageString1.compareTo(lMessageString2);
		}

		/**
		 * The key is an importance letter (empty a, important b, normal c), a scope letter (empty
		 * a, global b, event c, line d), a title kind (other a, Ligne b, TAD c), a four-digit
		 * number, then the title. A normal line message titled "Ligne 12" gives "cdb0012Ligne 12".
		 * That sorts after "Ligne 3" ("cdb0003…"), where plain text order would put it first.
		 */
		private static String messageToString(MessagesParser.Message pMessage)
		{
			String lMessageString = "";

			if (pMessage.importanceLevel == MessagesParser.ImportanceLevel.empty)
			{
				lMessageString += "a";
			}
			else if (pMessage.importanceLevel == MessagesParser.ImportanceLevel.important)
			{
				lMessageString += "b";
			}
			else if (pMessage.importanceLevel == MessagesParser.ImportanceLevel.normal)
			{
				lMessageString += "c";
			}
			
			if (pMessage.scope == MessagesParser.Scope.empty)
			{
				lMessageString += "a";
			}
			else if (pMessage.scope == MessagesParser.Scope.global)
			{
				lMessageString += "b";
			}
			else if (pMessage.scope == MessagesParser.Scope.event)
			{
				lMessageString += "c";
			}
			else if (pMessage.scope == MessagesParser.Scope.line)
			{
				lMessageString += "d";
			}
			// Only leading spaces are dropped, so " Ligne 3" still counts as a line title. A null
			// title sorts as an empty one.
			final String lTitle = pMessage.title != null ? pMessage.title : "";
			String lTitleWithoutFirstSpaces = lTitle.replaceAll(" *(.*)", "$1");
			final boolean lStartsWithLigne = lTitleWithoutFirstSpaces.startsWith("Ligne");
			final boolean lStartsWithTad = lTitleWithoutFirstSpaces.startsWith("TAD");
			if (lStartsWithLigne)
			{
				lMessageString += "b";
			}
			else if (lStartsWithTad)
			{
				lMessageString += "c";
			}
			else
			{
				lMessageString += "a";
			}
			String lNumInTitle = "";
			if (lStartsWithLigne || lStartsWithTad)
			{
				// Takes the first run of digits: "Ligne 78 : travaux" gives "78", and a title
				// without digits gives "", which becomes 0000.
				lNumInTitle = lTitle.replaceAll("[^0-9]*([0-9]*).*", "$1");
			}
			// Zero-padding to four digits makes string order match numeric order for numbers up to
			// 9999.
			lMessageString += String.format("%04d", lNumInTitle.length() == 0 ? 0 : Integer.parseInt(lNumInTitle));
			lMessageString += lTitle;
			return lMessageString;
		}
	}
}
