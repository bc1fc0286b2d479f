/*
 * A list row that inflates the messages_item layout into itself and shows one network message as
 * an icon plus its title. setMessage picks the small icon by importance first, then by scope.
 * GetIcon32Resource applies the same rule to choose the 32-pixel variant that ShowMessage puts in
 * the message dialog.
 */
package evlenor.tisseo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import evlenor.depboard.R;

public class MessagesItemView extends RelativeLayout
{
	/**
	 * Every constructor inflates the layout, so the child views exist whether the row is built in
	 * code or from XML.
	 */
	public MessagesItemView(Context pContext)
	{
		super(pContext);
		initView(pContext);
	}

	public MessagesItemView(Context pContext, AttributeSet attrs)
	{
		super(pContext, attrs);
		initView(pContext);
	}

	public MessagesItemView(Context pContext, AttributeSet attrs, int defStyle)
	{
		super(pContext, attrs, defStyle);
		initView(pContext);
	}

	public void setMessage(MessagesParser.Message pMessage)
	{
		ImageView lImageView = (ImageView)findViewById(R.id.imageViewNetworkInfo);
		int lVisibility = View.VISIBLE;
		int lResId;

		if (pMessage.importanceLevel == MessagesParser.ImportanceLevel.important)
		{
			lResId = R.drawable.network_info_global_important;
		}
		else if (pMessage.scope == MessagesParser.Scope.global)
		{
			lResId = R.drawable.network_info_global_important;
		}
		else if (pMessage.scope == MessagesParser.Scope.event)
		{
			lResId = R.drawable.network_info_event;
		}
		else if (pMessage.scope == MessagesParser.Scope.line)
		{
			lResId = R.drawable.network_info_line;
		}
		else
		{
			// An unknown scope still sets a drawable but hides it; INVISIBLE keeps its space so
			// the title stays aligned with other rows.
			lResId = R.drawable.network_info_global_important;
			lVisibility = View.INVISIBLE;
		}
		lImageView.setImageResource(lResId);
		lImageView.setVisibility(lVisibility);

		TextView lMessageTitle = (TextView)findViewById(R.id.messageTitle);
		lMessageTitle.setText(pMessage.title);
	}

	public static int GetIcon32Resource(MessagesParser.Message pMessage)
	{
		// Stays 0, meaning no resource, when the message is neither important nor of a known
		// scope.
		int lResId = 0;
		if (pMessage.importanceLevel == MessagesParser.ImportanceLevel.important)
		{
			lResId = R.drawable.network_info_global_important_32;
		}
		else if (pMessage.scope == MessagesParser.Scope.global)
		{
			lResId = R.drawable.network_info_global_important_32;
		}
		else if (pMessage.scope == MessagesParser.Scope.event)
		{
			lResId = R.drawable.network_info_event_32;
		}
		else if (pMessage.scope == MessagesParser.Scope.line)
		{
			lResId = R.drawable.network_info_line_32;
		}
		return lResId;
	}

	private void initView(Context pContext)
	{
		LayoutInflater lInflater =
				(LayoutInflater) pContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the children to this view, which lets
		// setMessage find them with findViewById.
		lInflater.inflate(R.layout.messages_item, this);
	}
}
