/*
 * Shows a paged dialog of text and screenshots, looking up each page's string and drawable by name
 * at runtime. onCreateView reads the page count, builds the two base names by putting the current
 * version string in place of "?", and shows page 1. The back and next buttons and the hardware
 * back key change _pageNum and call goToPageNum, which dismisses the dialog once the number passes
 * the count. onStart sizes the window relative to the display, and the page number is saved with
 * the instance state and restored in onActivityCreated.
 */
package com.zenverix.mobile.amx;

import android.app.DialogFragment;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenverix.mobile.amx.lib.R;

public class NewFeaturesOverlayFragment extends DialogFragment
{
	private int _pageCount;
	/**
	 * One-based page index; pageBack keeps it at 1 or above, while pageNext can take it one past
	 * _pageCount, which dismisses the dialog.
	 */
	private int _pageNum = 1;
	private Button _backButton;
	private Button _nextButton;
	private TextView _screenText;
	private ImageView _cancelButton;
	private ImageView _screenShot;
	private String _textResourceBaseName;
	private String _imageResourceBaseName;
	private static final String PAGE_NUM_KEY = "pageNum";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View previewLayout = inflater.inflate(R.layout.new_features_overlay_layout, container, false);
		_screenText = (TextView)previewLayout.findViewById(R.id.screenText);
		_screenText.setText(this.getString(R.string.new_features_overlay_version_1_screen_text_1));
		_cancelButton = (ImageView)previewLayout.findViewById(R.id.xButton);
		_nextButton = (Button)previewLayout.findViewById(R.id.nextButton);
		_backButton = (Button)previewLayout.findViewById(R.id.backButton);
		_screenShot = (ImageView)previewLayout.findViewById(R.id.screenShot);

		// parseInt throws NumberFormatException if this resource text is not an integer.
		_pageCount = Integer.parseInt(getResources().getString(R.string.new_features_overlay_current_screenshot_count));

		String currentVersion = getResources().getString(R.string.new_features_overlay_current_version);

		// Every "?" in the template becomes the version, and goToPageNum appends the page number:
		// template "a_?_" with version "3" gives "a_3_", so page 2 looks up "a_3_2".
		_textResourceBaseName = getResources()
				.getString(R.string.new_features_fragment_screen_text_name)
				.replace("?", currentVersion);

		_imageResourceBaseName = getResources()
				.getString(R.string.new_features_overlay_screen_shot_name)
				.replace("?", currentVersion);

		goToPageNum(1);

		_backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pageBack();
			}
		});

		_nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				pageNext();
			}
		});

		_cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				NewFeaturesOverlayFragment.this.dismiss();
			}
		});

		return previewLayout;
	}

	private void pageBack()
	{
		// On page 1 nothing is decremented but page 1 is redrawn, so the back key on the first
		// page is used up without closing the dialog.
		if (_pageNum != 1) _pageNum--;
		goToPageNum(_pageNum);
	}

	private void pageNext()
	{
		_pageNum++;
		goToPageNum(_pageNum);
	}

	private void goToPageNum(int pageNum)
	{
		// With _pageCount 3, pressing next on page 3, whose button reads done, makes the number 4
		// and dismisses the dialog.
		if (pageNum > _pageCount)
		{
			this.dismiss();
			return;
		}

		_backButton.setVisibility(pageNum == 1 ? View.INVISIBLE : View.VISIBLE);
		_nextButton.setText(getString(pageNum == _pageCount ? R.string.new_features_overlay_label_done : R.string.new_features_overlay_label_next));

		// getIdentifier returns 0 when no resource has that name, and getString(0) then throws
		// Resources.NotFoundException.
		int stringResourceId = getResources().getIdentifier(_textResourceBaseName + pageNum, "string", this.getActivity().getApplicationInfo().packageName);
		int imageResourceId = getResources().getIdentifier(_imageResourceBaseName + pageNum, "drawable", this.getActivity().getApplicationInfo().packageName);

		_screenText.setText(getString(stringResourceId));
		_screenShot.setImageResource(imageResourceId);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// getDialog returns null when the fragment is embedded rather than shown as a dialog, so
		// there is no window to size.
		if (getDialog() == null)
		{
			return;
		}

		//Set the size of the alert
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		TypedValue tv = new TypedValue();
		getResources().getValue(R.dimen.new_features_overlay_to_screen_ratio, tv, true);
		float widthAndHeightRatio = tv.getFloat();
		// With a ratio of 0.8 on a 1080x1920 display, the window becomes 864x1536.
		int width = (int) (size.x * widthAndHeightRatio);
		int height = (int) (size.y * widthAndHeightRatio);
		getDialog().getWindow().setLayout(width, height);

		//If it's portrait set the image height proportionately to the screen height
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			getResources().getValue(R.dimen.new_features_overlay_image_ratio, tv, true);
			float imageRatio = tv.getFloat();
			ViewGroup.LayoutParams imageParams = _screenShot.getLayoutParams();
			imageParams.height = (int) (size.y * imageRatio);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (getView() != null)
		{
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Only ACTION_DOWN is handled, so one press steps back one page rather than
					// two. Returning true consumes the key so that it pages back instead of
					// closing the dialog.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
					{
						NewFeaturesOverlayFragment.this.pageBack();
						return true;
					}
					return false;
				}
			});
		}
		if (savedInstanceState != null)
		{
			// onCreateView has already shown page 1, so this redraw replaces it with the saved
			// page.
			_pageNum = savedInstanceState.getInt(PAGE_NUM_KEY);
			goToPageNum(_pageNum);
		}
	}

	@Override
	public void dismiss()
	{
		super.dismiss();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		//Save the current page of the alert
		outState.putInt(PAGE_NUM_KEY, _pageNum);
		super.onSaveInstanceState(outState);
	}
}
