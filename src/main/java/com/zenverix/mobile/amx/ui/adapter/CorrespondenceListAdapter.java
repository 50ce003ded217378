/*
 * Backs a list of messages interleaved with date headers and an unread marker, each row type
 * inflated from its own layout. getView uses the item type's ordinal as the view type, reuses a
 * recycled view only when its tag matches that type, and bindView fills in the row. In delete mode
 * each message row shows a checkbox. Its clicks update both the item's selection flag and the
 * adapter's shared selected list, which callers read through getSelectedCorrespondences and reset
 * with clearSelectedCorrespondences. swapList replaces the whole content with one change
 * notification.
 */
package com.zenverix.mobile.amx.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenverix.mobile.amx.WebViewActivity;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.widget.AttachmentView;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.entities.Correspondence;
import com.zenverix.mobile.base.entities.FileAttachment;
import com.zenverix.mobile.base.util.DateUtil;
import com.zenverix.mobile.base.util.LinkSpan;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for a list of correspondences.
 */
public class CorrespondenceListAdapter extends ArrayAdapter<CorrespondenceListAdapter.CorrespondenceListItem>
{
	/**
	 * When true, message rows show checkboxes and record selections; setDeleteMode only stores the
	 * flag, so a row shows the change only when it is next bound.
	 */
	private boolean _deleteMode;
	/**
	 * Correspondences ticked in delete mode, in click order; the getter returns this same list, so
	 * callers see later changes to it.
	 */
	private ArrayList<Correspondence> _selectedCorrespondences = new ArrayList<>();
	
	public CorrespondenceListAdapter(Context context, List<CorrespondenceListItem> items)
	{
		super(context, 0, items);
	}

	/**
	 * Inflates a fresh view when there is none or when the recycled one was built for another
	 * type, then binds the item into it.
	 */
	@Override
	public View getView(int position, View view, ViewGroup parent)
	{
		// The enum ordinal is the view type, so the order of CorrespondenceListItemType decides
		// which value maps to which layout.
		Integer viewType = getItemViewType(position);

		View currentView;
		// The tag holds the view type the view was inflated for; a view of another type lacks the
		// needed child ids, so it cannot be reused.
		if(view == null || view.getTag() != viewType)
		{
			currentView = LayoutInflater.from(getContext()).inflate(getViewTypeLayoutId(viewType), parent, false);
			currentView.setTag(viewType);
		}
		else
		{
			currentView = view;
		}

		bindView(getItem(position), currentView, viewType);
		return currentView;
	}

	@Override
	public int getItemViewType(int position)
	{
		return getItem(position).getItemType().ordinal();
	}

	@Override
	public int getViewTypeCount()
	{
		return StopListAdapter.StopListItemType.values().length;
	}

	public void swapList(List<CorrespondenceListItem> items)
	{
		// With auto-notify off, clear and each add do not refresh the list; the single
		// notifyDataSetChanged at the end does. A null list leaves the adapter empty.
		setNotifyOnChange(false);
		clear();

		if(items != null)
		{
			for (CorrespondenceListItem item : items)
			{
				add(item);
			}
		}

		notifyDataSetChanged();
	}

	public ArrayList<Correspondence> getSelectedCorrespondences()
	{
		return _selectedCorrespondences;
	}

	public void clearSelectedCorrespondences()
	{
		_selectedCorrespondences.clear();
	}

	public boolean getDeleteMode()
	{
		return _deleteMode;
	}

	public void setDeleteMode(boolean value)
	{
		_deleteMode = value;
	}

	private void bindView(final CorrespondenceListItem item, View view, int viewType)
	{
		// viewType came from getItemViewType as an ordinal, so indexing values() recovers the
		// item's type.
		switch (CorrespondenceListItemType.values()[viewType])
		{
			case Date:
				DateItem dateItem = (DateItem) item;

				bindTextView(view, R.id.correspondence_list_date, dateItem.getText());
				break;

			// The unread marker layout has nothing to fill in.
			case UnreadMarker:

				break;

			case IncomingCorrespondence:
			case OutgoingCorrespondence:
				final CorrespondenceItem correspondenceItem = (CorrespondenceItem) item;
				final Correspondence correspondence = correspondenceItem.getCorrespondence();
				final CheckBox checkBox = view.findViewById(R.id.correspondence_check_box);
				// The checkbox state comes from the item because recycled views carry the previous
				// row's state.
				checkBox.setChecked(correspondenceItem.getIsSelected());

				bindTextView(view, R.id.correspondence_sender, correspondence.getSenderName());
				bindTextView(view, R.id.correspondence_time, DateUtil.formatTimeByLocale(correspondence.getSentTime(), DateFormat.SHORT, Locale.getDefault()));
				((ImageView) view.findViewById(R.id.correspondence_priority)).setVisibility(
						correspondence.getPriority() == Correspondence.Priority.High ? View.VISIBLE : View.GONE);

				// Tapping a non-blank link opens WebViewActivity with the URL under the "url"
				// extra; FLAG_ACTIVITY_NEW_TASK is required because the start uses the application
				// context, not an activity.
				Spannable spannable = LinkSpan.linkfy(correspondence.getText(), url -> {
					if (url != null && !url.trim().isEmpty()) {
						Context context = ZenverixApplication.getInstance().getApplicationContext();
						Intent intent = new Intent(context, WebViewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("url", url);
						context.startActivity(intent);
					}
				});
				bindTextView(view, R.id.correspondence_text, spannable);

				// Bind checkbox listener and set visibility.
				if (_deleteMode)
				{
					// By the time onClick runs the checkbox has already toggled, so its state is
					// copied into the item and the correspondence is added to or removed from the
					// shared selection.
					checkBox.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View view)
						{
							correspondenceItem.setIsSelected(checkBox.isChecked());

							// Add or remove the correspondence from the selection.
							if (correspondenceItem.getIsSelected())
							{
								_selectedCorrespondences.add(correspondence);
							}
							else
							{
								if (_selectedCorrespondences.contains(correspondence))
								{
									_selectedCorrespondences.remove(correspondence);
								}
							}
						}
					});
				}
				else
				{
					// Reset unselected correspondence.
					checkBox.setChecked(false);
					// Clearing the item flag keeps the checkbox unticked when delete mode is
					// turned on again; the shared list is left for clearSelectedCorrespondences to
					// reset.
					correspondenceItem.setIsSelected(false);
				}

				checkBox.setVisibility(_deleteMode ? View.VISIBLE : View.GONE);

				bindAttachments(view, correspondence.getAttachments());

				break;

			default:

				break;
		}
	}

	/**
	 * Hides the view when the value is null or empty; if the id is absent from the layout nothing
	 * is set and null is returned.
	 */
	private TextView bindTextView(View view, int viewId, CharSequence value)
	{
		TextView currentView = view.findViewById(viewId);

		if(currentView != null)
		{
			currentView.setText(value);
			currentView.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
		}

		return currentView;
	}

	/**
	 * Chosen over the CharSequence overload when the argument's static type is Spannable;
	 * LinkMovementMethod makes the link spans respond to taps.
	 */
	private TextView bindTextView(View view, int viewId, Spannable value)
	{
		TextView currentView = view.findViewById(viewId);

		if(currentView != null)
		{
			currentView.setMovementMethod(LinkMovementMethod.getInstance());
			currentView.setText(value, TextView.BufferType.SPANNABLE);
			currentView.setVisibility(TextUtils.isEmpty(value.toString()) ? View.GONE : View.VISIBLE);
		}

		return currentView;
	}

	/**
	 * Every enum value has a case; the throw is reached only for a type without one here.
	 */
	private int getViewTypeLayoutId(int viewType)
	{
		switch (CorrespondenceListItemType.values()[viewType])
		{
			case Date:
				return R.layout.view_correspondence_list_date;
			case IncomingCorrespondence:
				return R.layout.view_correspondence_list_incoming_correspondence;
			case OutgoingCorrespondence:
				return R.layout.view_correspondence_list_outgoing_correspondence;
			case UnreadMarker:
				return R.layout.view_correspondence_list_unread_marker;
		}

		throw new UnsupportedOperationException("Unsupported view type " + viewType);
	}

	/**
	 * Displays all attachments associated with the correspondence.
	 */
	private void bindAttachments(View view, List<FileAttachment> attachments)
	{
		// The container's first child is kept, and attachment views are placed after it from index
		// 1 on.
		LinearLayout messageContainer = view.findViewById(R.id.correspondence_message_container);

		// Remove any earlier views from the container in the case that this view is being reused
		while (messageContainer.getChildCount() > 1)
		{
			messageContainer.removeViewAt(1);
		}

		// Add a view for each attachment
		int attachmentAddPosition = 1;
		// A null attachment list would throw here, so an empty list is needed when there are none.
		for (FileAttachment attachment : attachments)
		{
			AttachmentView attachmentView = new AttachmentView(getContext(), attachment);
			messageContainer.addView(attachmentView, attachmentAddPosition++);
		}
	}

	public enum CorrespondenceListItemType
	{
		IncomingCorrespondence,
		OutgoingCorrespondence,
		Date,
		UnreadMarker
	}

	/**
	 * Base row type; the type is fixed at construction and drives view type and layout.
	 */
	public static abstract class CorrespondenceListItem
	{
		private final CorrespondenceListItemType _itemType;

		CorrespondenceListItem(CorrespondenceListItemType type)
		{
			_itemType = type;
		}

		public CorrespondenceListItemType getItemType()
		{
			return _itemType;
		}
	}

	public static abstract class CorrespondenceItem extends CorrespondenceListItem
	{
		private Correspondence _correspondence;
		/**
		 * Selection flag for delete mode, mirrored by the row's checkbox.
		 */
		private boolean _isSelected;

		public CorrespondenceItem(Correspondence correspondence, CorrespondenceListItemType itemType)
		{
			super(itemType);

			_correspondence = correspondence;
		}

		public Correspondence getCorrespondence()
		{
			return _correspondence;
		}

		public boolean getIsSelected()
		{
			return _isSelected;
		}

		public void setIsSelected(boolean isSelected)
		{
			_isSelected = isSelected;
		}
	}

	public static class IncomingCorrespondenceItem extends CorrespondenceItem
	{
		public IncomingCorrespondenceItem(Correspondence correspondence)
		{
			super(correspondence, CorrespondenceListItemType.IncomingCorrespondence);
		}
	}

	public static class OutgoingCorrespondenceItem extends CorrespondenceItem
	{
		public OutgoingCorrespondenceItem(Correspondence correspondence)
		{
			super(correspondence, CorrespondenceListItemType.OutgoingCorrespondence);
		}
	}

	public static class DateItem extends CorrespondenceListItem
	{
		private Date _date;

		public DateItem(Date date)
		{
			super(CorrespondenceListItemType.Date);

			_date = date;
		}

		/**
		 * Returns the localized "today" or "yesterday" string when they apply, otherwise the full
		 * date in the default locale.
		 */
		public String getText()
		{
			String text;

			if (DateUtil.isToday(_date))
			{
				text = ZenverixApplication.getInstance().getString(R.string.today);
			}
			else if (DateUtil.isYesterday(_date))
			{
				text = ZenverixApplication.getInstance().getString(R.string.yesterday);
			}
			else
			{
				text = DateUtil.formatDateByLocale(_date, DateFormat.FULL, Locale.getDefault());
			}

			return text;
		}
	}

	public static class UnreadMarkerItem extends CorrespondenceListItem
	{
		public UnreadMarkerItem()
		{
			super(CorrespondenceListItemType.UnreadMarker);
		}
	}
}
