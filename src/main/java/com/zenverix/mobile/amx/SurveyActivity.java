/*
 * Shows one survey as a list of form controls, collects answers for them, and saves or sends the
 * survey response when the user leaves. A retained SurveyLoadFragment loads the response in the
 * background and hands it to onLoadComplete, which sorts the instances and fills a list adapter
 * that wraps each one in FormControlInstanceData; refreshItemViews then sets the repeat and delete
 * flags for repeat groups. Answers come from a dialog fragment, a picture scan, or a signature,
 * image or location activity; activity results wait in _activityResult until the response has
 * loaded and the question last clicked can be matched. Each row's visibility is worked out while
 * it is drawn, from three-way checks (-1 undecided, 0 show, 1 hide) that depend on hide-answered
 * and summary mode. The back callback drives the exit: it pops the summary, or gathers unanswered
 * inspection and safe-to-operate questions and runs surveyExit, which asks its prompts one at a
 * time before saving through ManifestManipulator.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.IntentSanitizer;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.lifecycle.ViewModelProvider;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.ManifestManipulator;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.ui.presenters.FormControlInstancePresenter;
import com.zenverix.mobile.amx.ui.toolbar.ToolbarHelper;
import com.zenverix.mobile.amx.ui.widget.FormControlRepeatGroupView;
import com.zenverix.mobile.amx.ui.widget.SurveyQuestionView;
import com.zenverix.mobile.amx.util.SystemStatusBarHelper;
import com.zenverix.mobile.base.entities.FormControl;
import com.zenverix.mobile.base.entities.FormControlInstance;
import com.zenverix.mobile.base.entities.PerformedAt;
import com.zenverix.mobile.base.entities.Question;
import com.zenverix.mobile.base.entities.QuestionResponse;
import com.zenverix.mobile.base.entities.ServiceLocationIdentity;
import com.zenverix.mobile.base.entities.SurveyAssignment;
import com.zenverix.mobile.base.entities.SurveyResponse;
import com.zenverix.mobile.base.hardware.datacollection.ScanResult;
import com.zenverix.mobile.base.hardware.datacollection.ui.PictureScannerFragment;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.entities.LocationsUpdateRequestMessage;
import com.zenverix.mobile.base.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class SurveyActivity extends ScannerActivity implements SurveyQuestionView.OnQuestionResponseClickListener, FormControlRepeatGroupView.OnRepeatGroupRepeatClickedListener, SurveyLoadFragment.SurveyLoadCallbacks, PictureScannerFragment.IPictureScannerFragmentDelegate, SurveyDialogFragment.SurveyDialogListener {
	/**
	 * Intent extra keys. onCreate reads the description as the toolbar title, and the back
	 * handler's IntentSanitizer keeps these keys with their expected types when it returns the
	 * launch intent.
	 */
	public static final String EXTRA_SURVEY_ASSIGNMENT = "com.zenverix.mobile.amx.SurveyAssignment";
	public static final String EXTRA_SURVEY_DESCRIPTION = "com.zenverix.mobile.amx.SurveyDescription";

	/**
	 * Saved-state keys. Despite its name, the response index key stores the full sequence string
	 * of the question last opened, which together with the repetition number identifies that
	 * instance again after recreation.
	 */
	private static final String STATE_RESPONSE_INDEX = "responseIndex";
	private static final String STATE_RESPONSE_REPETITION = "repetitionNumber";
	private static final String STATE_SHOWING_DIALOG = "showingDialog";
	private static final String STATE_SHOWING_SUMMARY = "showingSummary";
	private static final String TAG_LOADER_FRAGMENT = "SurveyLoader";
	private static final String FORM_DIALOG = "form_dialog";

	/**
	 * Request codes that onActivityResult uses to tell signature, image and service-location
	 * results apart; any other code goes to the superclass.
	 */
	private static final int REQUEST_CODE_SIGNATURE = 1;
	private static final int REQUEST_CODE_IMAGE = 2;
	private static final int REQUEST_CODE_SERVICE_LOCATION = 3;

	private static final String SCANNABLE_EDIT_TEXT_TAG = "scan_edit_text";
	/**
	 * getSummaryIntent sets this action, and onCreate compares the incoming action with it to
	 * decide whether to open directly in summary mode.
	 */
	private static final String SUMMARY_MODE_ACTION = SurveyActivity.class.getName() + ".ShowSummaryMode";

	public static Intent getIntent(Context context, SurveyAssignment assignment, String form) {
		return new Intent(context, SurveyActivity.class)
				.putExtra(EXTRA_SURVEY_ASSIGNMENT, assignment)
				.putExtra(EXTRA_SURVEY_DESCRIPTION, form);
	}

	/**
	 * Adds the task key as a long extra; the back handler's sanitizer keeps it only as a Long.
	 */
	public static Intent getIntent(Context context, SurveyAssignment assignment, String form, long taskKey)
	{
		Intent intent = getIntent(context, assignment, form);
		return intent.putExtra("com.zenverix.mobile.amx.TaskKey", taskKey);
	}

	public static Intent getSummaryIntent(Context context, SurveyAssignment assignment, String form) {
		return getIntent(context, assignment, form)
				.setAction(SUMMARY_MODE_ACTION);
	}

	/**
	 * An answer returned by a started activity that has not been applied yet. It is kept until the
	 * survey response is loaded and cleared once updateQuestionResponseFromResult has run with all
	 * its inputs present.
	 */
	private QuestionResponseResult _activityResult;
	/**
	 * Repetition number and full sequence of the question last clicked; this pair is how a later
	 * activity result or a restored dialog finds its FormControlInstance again.
	 */
	private int _currentResponseRepetitionNumber;
	private String _currentResponseSequence;
	private SurveyResponse _surveyResponse;
	private ImageButton _saveButton;
	private ImageButton _clearButton;
	private ProgressBar _surveyProgressBar;
	private final ToolbarHelper _toolbarHelper = ToolbarHelper.getInstance(this);
	/**
	 * Hide-answered mode. It is read from ConfigurationManager in onCreate and written back
	 * whenever the menu item is toggled, so the choice carries over to other surveys.
	 */
	private boolean _isHideAnswered = false;
	/**
	 * True while the summary list replaces the survey list; it hides the clear and save buttons
	 * and the survey menu, and the back handler reads it to pop the summary first.
	 */
	private boolean _isShowingSummary = false;
	/**
	 * Set by the back handler before surveyExit and read by its prompts; null means there is
	 * nothing to ask. The listener clears each one after the user answers it.
	 */
	private FormControlInstance _safeToOperateQuestion;
	private ArrayList<FormControlInstance> _unansweredInspectionQuestions;
	private TextView _noUnansweredQuestionsText;
	/**
	 * Set once the user has answered the send prompt of an anytime survey, or has cleared the
	 * survey, so surveyExit does not ask again in the same exit.
	 */
	private boolean _sendSurveyResultPrompted = false;
	/**
	 * Divider height captured in onPostCreate, so it can be restored after the empty message has
	 * set it to zero.
	 */
	private int _listViewDividerHeight;
	private SurveyLoadFragment _loaderFragment;
	private final ILog _logger = LogManager.getLogger("SurveyActivity");
	/**
	 * Activity-scoped view model holding the instance open in the dialog and the scan target.
	 * ViewModelProvider returns the same instance for this activity, so the lookup in
	 * showDialogFragment and the one in onCreate share state.
	 */
	private SurveyViewModel viewModel;

	/**
	 * Common refresh after an answer changes, called from updateQuestionResponseFromResult and
	 * onFormResponse. The repeat-group flags are recomputed before the adapter redraws, so the
	 * rows bind with the current enable states.
	 */
	public void notifyResponseUpdated(FormControlInstance instance) {
		// This logic is too complex to just call notifyDataSetChanged on the adapter, so also call refreshItemViews()
		refreshItemViews();

		SurveyResponseAdapter adapter = getSurveyResponseAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// Check whether all surveys are visible or not
		updateNoUnansweredQuestionsVisibility(_isHideAnswered && !areAnySurveysVisible());
	}

	/**
	 * Closes the picture scanner before anything else. A successful result goes to
	 * onSuccessfulScan; a failed one only warns the user with a toast and the bad-scan sound.
	 */
	@SuppressWarnings("unused")
	@Override
	public void onScan(ScanResult result) {
		hidePictureScanner();
		if (result.isSuccessful()) {
			String scannedData = result.getData();
			onSuccessfulScan(scannedData);
		} else {
			_logger.warn("Bad scan result from Picture Scan option");
			showToast(getString(R.string.picture_scan_failed));
			getSoundManager().playBadScan();
		}
	}

	/**
	 * Routes scanned text into the question whose dialog was open. It needs an active dialog key
	 * in the view model, a matching instance, and a scan target tag equal to
	 * SCANNABLE_EDIT_TEXT_TAG; otherwise it reports a failed scan and stores nothing.
	 */
	@Override
	public void onSuccessfulScan(String success) {
		_logger.info("Picture Scan successful with data received: " + success);
		// The dialog's key and the scan target come from the view model, which onCreate obtains.
		Long formControlInstanceKey = viewModel.getActiveDialogId();
		String scannableEditTextTag = viewModel.getScanEditTextTag();
		if (formControlInstanceKey == null) {
			_logger.error("Scan was successful but no active dialog");
			showToast(getString(R.string.picture_scan_failed));
			return;
		}

		FormControlInstance formControlInstance = viewModel.getFormControl(formControlInstanceKey);
		if (formControlInstance == null || !scannableEditTextTag.equals(SCANNABLE_EDIT_TEXT_TAG)) {
			_logger.error("Scan was successful but no form control instance was found. Playing bad scan beep.");
			getSoundManager().playBadScan();
			showToast(getString(R.string.picture_scan_failed));
			return;
		}

		// The scanned text is kept as a temporary response under the dialog's key, for the
		// reopened dialog to pick up.
		viewModel.addTempSurveyResponse(formControlInstanceKey, success);

		// The dialog is shown again only when no fragment with the FORM_DIALOG tag is attached,
		// which avoids stacking a second copy.
		DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(FORM_DIALOG);
		if (fragment == null || !fragment.isAdded()) {
			SurveyDialogFragment dialogFragment = SurveyDialogFragment.newInstance(formControlInstanceKey);
			dialogFragment.show(getSupportFragmentManager(), FORM_DIALOG);
		}
		// Rotation is handed back to the system once the scan flow ends; onPictureScannerClosed
		// does the same when the scanner is dismissed without a result.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Called when the scanner is dismissed. It reopens the question dialog if one was active,
	 * using the same FORM_DIALOG tag check as a successful scan.
	 */
	@Override
	public void onPictureScannerClosed() {

		// Show the dialog
		Long formControlInstanceKey = viewModel.getActiveDialogId();
		if (formControlInstanceKey != null) {
			DialogFragment fragment = (DialogFragment)
					getSupportFragmentManager().findFragmentByTag(FORM_DIALOG);
			if (fragment == null || !fragment.isAdded()) {
				SurveyDialogFragment dialogFragment = SurveyDialogFragment.newInstance(formControlInstanceKey);
				dialogFragment.show(getSupportFragmentManager(), FORM_DIALOG);
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Back handling with three cases: a fragment back stack entry, summary mode with nothing to
	 * pop, or the normal exit that runs the survey's save prompts.
	 */
	public OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
			// A back stack entry is pushed when the summary list replaces the survey list from the
			// menu.
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				boolean doneWithSummaryMode = false;
				if (_isShowingSummary) {
					_isShowingSummary = false;
					doneWithSummaryMode = true;
					updateButtonVisibility();
					updateNoUnansweredQuestionsVisibility(false);
				} else {
					// Don't back out and loop here
					onBackPressedCallback.setEnabled(false);
				}
				// Pop
				getOnBackPressedDispatcher().onBackPressed();

				// After leaving the summary the callback is turned back on, so the next back press
				// runs the exit flow and its prompts.
				if (doneWithSummaryMode) {
					// Enable so that now we can back out fully from the survey
					onBackPressedCallback.setEnabled(true);
				}
			} else if (_isShowingSummary) {
				_logger.warn("No items in back stack, and are in summary mode. This will affect saving answers.");
				onBackPressedCallback.setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();
			} else {
				// Gathers the prompt targets for surveyExit. Inspection questions whose response
				// value is null are collected; the safe-to-operate question is picked up whether
				// or not it is answered, and if there are several the last one in list order wins.
				if (_surveyResponse != null && _surveyResponse.getFormControlInstances() != null) {
					ArrayList<FormControlInstance> unansweredInspectionQuestions = new ArrayList<>();
					for (FormControlInstance formControlInstance : _surveyResponse.getFormControlInstances()) {
						if (formControlInstance.getFormControl() instanceof Question && formControlInstance.getQuestionResponse() != null) {
							if (formControlInstance.getResponseType() == Question.ResponseType.Inspection &&
									formControlInstance.getQuestionResponse().getValue() == null) {
								unansweredInspectionQuestions.add(formControlInstance);
							} else if (formControlInstance.getResponseType() == Question.ResponseType.SafeToOperate) {
								_safeToOperateQuestion = formControlInstance;
							}
						}
					}
					// The field stays null when nothing is unanswered, because surveyExit checks
					// for null, not for an empty list.
					if (!unansweredInspectionQuestions.isEmpty()) {
						_unansweredInspectionQuestions = unansweredInspectionQuestions;
					}

					surveyExit(false);
				}
				else {
					// With no loaded response there is nothing to save. The launch intent goes
					// back as the result after filtering it down to components in this package and
					// the three known extras with their expected types.
					final Intent intent = new IntentSanitizer.Builder()
							.allowComponentWithPackage(getPackageName())
							.allowExtra("com.zenverix.mobile.amx.TaskKey", Long.class)
							.allowExtra(EXTRA_SURVEY_ASSIGNMENT, SurveyAssignment.class)
							.allowExtra(EXTRA_SURVEY_DESCRIPTION, String.class)
							.build()
							.sanitizeByFiltering(getIntent());

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	};

	/**
	 * In summary mode no survey menu is inflated; choosing summary calls
	 * supportInvalidateOptionsMenu so the menu is rebuilt without the survey items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!_isShowingSummary) {
			getMenuInflater().inflate(R.menu.activity_survey, menu);
			MenuItem hideAnswered = menu.findItem(R.id.hide_answered);
			hideAnswered.setChecked(_isHideAnswered);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Summary needs the loaded response, because SummaryItemAdapter reads its instance list in
		// the constructor.
		if (itemId == R.id.show_summary && _surveyResponse == null) {
			// Nothing to show until the survey has loaded
			return true;
		}
		if (itemId == R.id.show_summary) {
			// The summary is a new ListFragment that replaces the survey list and is added to the
			// back stack, so the back handler can pop it to return to the survey.
			ListFragment f = new ListFragment();
			f.setListAdapter(new SummaryItemAdapter());

			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.replace(R.id.survey_content, f)
					.addToBackStack(null)
					.commit();
			supportInvalidateOptionsMenu();
			_isShowingSummary = true;
			updateButtonVisibility();
			updateNoUnansweredQuestionsVisibility(false);
			return true;
		} else if (itemId == R.id.hide_answered) {
			// The new state is the opposite of the item's old checked state; it is saved to
			// configuration, and the adapter redraws so getView can hide or show rows again.
			_isHideAnswered = !item.isChecked();
			ConfigurationManager.getInstance().setHideAnswered(_isHideAnswered);
			item.setChecked(_isHideAnswered);
			SurveyResponseAdapter adapter = getSurveyResponseAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// The empty message can show only when hide-answered is on, the survey has loaded, and
			// every computed row is hidden.
			updateNoUnansweredQuestionsVisibility(_isHideAnswered && _surveyResponse != null && !areAnySurveysVisible());
			return true;
		}

		return _toolbarHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

	/**
	 * Records which instance was clicked before dispatching, because signature, image and location
	 * answers arrive later in onActivityResult and are matched by this sequence and repetition
	 * pair. The form control is cast to Question, so only question rows should report clicks here.
	 */
	@Override
	public void onQuestionResponseClicked(FormControlInstance formControlInstance) {
		_currentResponseSequence = formControlInstance.getFormControl().getFullSequence();
		_currentResponseRepetitionNumber = formControlInstance.getRepetitionNumber();
		Question question = (Question)formControlInstance.getFormControl();
		switch (question.getResponseType()) {
			// Response types edited in place open the shared dialog fragment; the other types
			// start an activity for a result.
			case Inspection:
			case PickList:
			case DynamicPickList:
			case Boolean:
			case Text:
			case Numeric:
			case DateTime:
				showDialogFragment(formControlInstance);
				break;
			case Signature:
				startActivityForResult(SignatureCanvasWithConsigneeActivity.getIntent(this, formControlInstance),
						REQUEST_CODE_SIGNATURE);
				break;
			case Image:
				startActivityForResult(AttachmentWithCommentActivity.getIntent(this,
						formControlInstance), REQUEST_CODE_IMAGE);
				break;
			case ServiceLocation:
				Intent locationIntent = LocationListActivity.getSelectLocationIntent(this, null, true,
						LocationsUpdateRequestMessage.LocationUpdateType.ServiceLocation);
				startActivityForResult(locationIntent, REQUEST_CODE_SERVICE_LOCATION);
				break;
		}
	}

	/**
	 * Adds one repetition of a repeat group. The new number is one more than the highest
	 * repetition among the group's immediate children; for example, children at 0 and 1 give new
	 * copies at 2. Every original child one level below the group is copied, added to both the
	 * response and the adapter, and then both are sorted.
	 */
	@Override
	public void onRepeatGroupRepeatClicked(FormControlInstance formControlInstance) {
		SurveyResponseAdapter adapter = getSurveyResponseAdapter();
		if (adapter == null) {
			_logger.error("onRepeatGroupRepeatClicked called but adapter is null");
			return;
		}
		List<FormControlInstance> children = getImmediateChildren(formControlInstance);
		List<FormControlInstance> allOriginalChildren = getAllOriginalChildrenBelowRepeatGroup(formControlInstance);

		// Calculate to be used down below for max repetitionNumber that is repeatable
		int maxRepetitionNumber = 0;
		for (FormControlInstance child : children) {
			if (child.getRepetitionNumber() > maxRepetitionNumber) {
				maxRepetitionNumber = child.getRepetitionNumber();
			}
		}

		// Add the additional repeated items to _surveyResponses
		for (FormControlInstance child : allOriginalChildren) {
			// Don't want to repeat repeat groups
			if (child.getFormControl().getType() != FormControl.Type.RepeatGroup) {
				FormControlInstance newChild = new FormControlInstance(child.getFormControl());
				newChild.setRepetitionNumber(maxRepetitionNumber + 1);
				// The copy is built from the form control alone, so the survey assignment key is
				// copied from the template to tie the new answer to the same assignment.
				newChild.getSurveyAssignmentKey().setValue(child.getSurveyAssignmentKey().getValue());

				_surveyResponse.getFormControlInstances().add(newChild);
				_logger.debugFormat("Adding repeated new item: " +
						newChild.getFormControl().getDescriptor() + newChild.getResponseType().toString() + newChild.getFilePrefix()
						+ "with parent sequence: " + newChild.getFormControl().getParentSequence());

				adapter.add(new FormControlInstanceData(newChild));
			}
		}

		// Re-sort after adding new FCIs
		adapter.sort(_formControlInstanceDataComparator);
		_surveyResponse.getFormControlInstances().sort(FormControlInstance.FORM_CONTROL_INSTANCE_COMPARATOR);

		// For debugging purposes
		for (int i = 0; i < adapter.getCount(); i++) {
			FormControlInstanceData instanceData = adapter.getItem(i);
			if (instanceData != null) {
				FormControlInstance current = instanceData.getFormControlInstance();
				FormControl fc = current.getFormControl();
				_logger.debugFormat("Child: " + i + ": " + fc.getDescriptor() + current.getResponseType().toString()
						+ current.getFilePrefix() + ", with parentSeq: " +
						fc.getParentSequence() + ", Seq: " + fc.getSequence() + ", repNum: " + current.getRepetitionNumber());
			}
		}
		// Recomputes the flags so the new repetition gets delete buttons and the repeat button
		// stays disabled until that repetition has an answer.
		refreshItemViews();
	}

	/**
	 * Lets the adapter's FormControlInstanceData rows use the same ordering as FormControlInstance
	 * lists.
	 */
	private final Comparator<FormControlInstanceData> _formControlInstanceDataComparator = new Comparator<FormControlInstanceData>() {
		@Override
		public int compare(FormControlInstanceData lhs, FormControlInstanceData rhs) {
			return FormControlInstance.FORM_CONTROL_INSTANCE_COMPARATOR.compare(
					lhs.getFormControlInstance(), rhs.getFormControlInstance());
		}
	};

	/**
	 * Deletes one repetition. Every non-group sibling under the same parent with the clicked
	 * repetition number is removed from the response and from the adapter, then later repetitions
	 * are shifted down. For example, with repetitions 0, 1 and 2, deleting 1 leaves 0 and
	 * renumbers 2 as 1.
	 */
	@Override
	public void onQuestionDeleteClicked(FormControlInstance formControlInstance) {
		int repetitionNumber = formControlInstance.getRepetitionNumber();
		FormControlInstance parent = _surveyResponse.getParentFormControlInstance(formControlInstance);
		List<FormControlInstance> children = getImmediateChildren(parent);
		StringBuilder b = new StringBuilder();
		SurveyResponseAdapter adapter = getSurveyResponseAdapter();

		// Find the children matching template for the repetition group
		for (FormControlInstance child : children) {
			if (child.getFormControl().getType() != FormControl.Type.RepeatGroup &&
					child.getRepetitionNumber() == repetitionNumber) {
				b.append(child.getFormControl().getDescriptor()).append(child.getResponseType().toString()).append(child.getFilePrefix()).append(", ");
				_surveyResponse.getFormControlInstances().remove(child);
				if (adapter != null) {
					// The adapter row is found by object identity with getViewDataFor, since the
					// adapter holds wrappers, not the instances themselves.
					adapter.remove(getViewDataFor(child));
				}
			}
		}
		_logger.debugFormat("All immediate non-repeat group children to delete are: " + b);

		// Subtract one from any other items that are of higher repetition numbers
		for (FormControlInstance child : children) {
			if (child.getRepetitionNumber() > repetitionNumber) {
				child.setRepetitionNumber(child.getRepetitionNumber() - 1);
			}
		}

		refreshItemViews();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_survey);

		// Allow toolbar helper to handle the oncreate processing for the AppCompatActivity
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		_toolbarHelper.onCreate(toolbar);

		// Set the title
		String surveyTitle = getIntent().getStringExtra(EXTRA_SURVEY_DESCRIPTION);
		_toolbarHelper.setTitle(surveyTitle);
		// Fetched here so the scan callbacks can read the dialog key and scan target even if no
		// question has been clicked since recreation.
		viewModel = new ViewModelProvider(this).get(SurveyViewModel.class);

		// Check that the fragment is not already active
		if (getListFragment() == null) {
			ListFragment list = new ListFragment();
			list.setHasOptionsMenu(true);

			FragmentManager fm = getSupportFragmentManager();
			fm.beginTransaction()
					.replace(R.id.survey_content, list)
					.commit();
		}
		// Get hide answered and show summary modes from config or previous summary view
		_isHideAnswered = ConfigurationManager.getInstance().isHideAnswered();
		_isShowingSummary = SUMMARY_MODE_ACTION.equals(getIntent().getAction());

		// Prompt targets are reset on every create; only the back handler fills them.
		_safeToOperateQuestion = null;
		_unansweredInspectionQuestions = null;

		// Assign required fields
		_noUnansweredQuestionsText = findViewById(R.id.survey_no_unanswered_questions);

		// Set up action buttons
		_clearButton = findViewById(R.id.clear_survey);

		// Clearing an unstarted or unloaded survey simply closes the screen. Otherwise, after
		// confirmation, ClearResponsesTask deletes attachment files and clears answers off the
		// main thread, and the progress bar stays visible until it finishes.
		_clearButton.setOnClickListener(view -> {
			// If there is no response, we don't need to clear anything
			if (_surveyResponse == null || !_surveyResponse.isStarted()) {
				finish();
				return;
			}

			DialogHelper.showConfirmationDialog(SurveyActivity.this, R.string.confirm_clear_and_exit_survey, dialogResult -> {
				if (dialogResult == DialogHelper.DialogResult.Positive) {
					_surveyProgressBar.setVisibility(View.VISIBLE);
					new ClearResponsesTask(_surveyResponse, () -> {
						_surveyProgressBar.setVisibility(View.INVISIBLE);
						// Marking the send prompt as answered means the back dispatch that follows
						// saves the cleared survey without asking whether to send it.
						_sendSurveyResultPrompted = true;
						getOnBackPressedDispatcher().onBackPressed();
					}).execute();
				}
			});
		});

		_saveButton = findViewById(R.id.save_survey);
		// Save runs the same exit flow as a back press, so both paths share the prompts in
		// surveyExit.
		_saveButton.setOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());

		updateButtonVisibility();
		// Create the async loader
		FragmentManager fm = getSupportFragmentManager();
		// Looking the loader up by tag reuses a fragment that survived recreation instead of
		// starting a second load; loading starts in onPostCreate.
		_loaderFragment = (SurveyLoadFragment)fm.findFragmentByTag(TAG_LOADER_FRAGMENT);

		if (_loaderFragment == null) {
			_loaderFragment = new SurveyLoadFragment();
			fm.beginTransaction()
					.add(_loaderFragment, TAG_LOADER_FRAGMENT)
					.commit();
		}

		_surveyProgressBar = findViewById(R.id.survey_progressBar);
		SystemStatusBarHelper.recolorByTheme(this);
		// Registered with this activity as lifecycle owner, so the callback is active only while
		// the activity is started.
		getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
	}

	/**
	 * Starts the survey load once creation is complete; the loader reports back through
	 * onLoadStarted and onLoadComplete.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Allow toolbar helper to handle the onPostCreate processing for the AppCompatActivity
		_toolbarHelper.onPostCreate(savedInstanceState);

		_loaderFragment.start();

		// Make sure no items in list can be selected or clicked
		getListFragment().getListView().setFocusable(false);
		_listViewDividerHeight = getListFragment().getListView().getDividerHeight();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		onBackPressedCallback.remove();
	}

	/**
	 * Saves the clicked question's identity and the summary flag; the response itself is reloaded
	 * by the loader rather than stored in the bundle.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(STATE_RESPONSE_INDEX, _currentResponseSequence);
		outState.putInt(STATE_RESPONSE_REPETITION, _currentResponseRepetitionNumber);
		outState.putBoolean(STATE_SHOWING_SUMMARY, _isShowingSummary);
	}

	/**
	 * Restores the clicked question and summary mode. If the response is not loaded yet, the
	 * restored fields are used later by onLoadComplete and updateQuestionResponseFromResult.
	 */
	@Override
	public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		_currentResponseSequence = savedInstanceState.getString(STATE_RESPONSE_INDEX, null);
		_currentResponseRepetitionNumber = savedInstanceState.getInt(STATE_RESPONSE_REPETITION, 0);
		_isShowingSummary = savedInstanceState.getBoolean(STATE_SHOWING_SUMMARY, false);
		updateButtonVisibility();

		// Only restore once the survey response has been loaded
		if (_surveyResponse != null) {
			if (savedInstanceState.getBoolean(STATE_SHOWING_DIALOG, false) && _currentResponseSequence != null) {
				for (FormControlInstance formControlInstance : _surveyResponse.getFormControlInstances()) {
					if (formControlInstance.equalsBySequence(_currentResponseSequence, _currentResponseRepetitionNumber)) {
						onQuestionResponseClicked(formControlInstance);
						break;
					}
				}
			}

			// Now attempt to resurrect the list or summary view
			_isShowingSummary = savedInstanceState.getBoolean(STATE_SHOWING_SUMMARY, false);
			// Rebuilds the adapter for the restored mode over the already loaded response.
			if (_isShowingSummary) {
				getListFragment().setListAdapter(new SummaryItemAdapter());
			} else {
				getListFragment().setListAdapter(new SurveyResponseAdapter(_surveyResponse.getFormControlInstances()));
			}
		}
	}

	@Override
	public void onLoadStarted() {
	}

	/**
	 * Receives the loaded response. On a first load the list gets a new adapter for the current
	 * mode; when an adapter already exists, its rows are replaced with wrappers for the new
	 * instances. It then refreshes flags, applies any activity result that arrived before the
	 * load, and updates the empty message.
	 */
	@Override
	public void onLoadComplete(SurveyResponse surveyResponse) {
		_surveyResponse = surveyResponse;

		// Sort the responses so the questions pop in the right order
		surveyResponse.getFormControlInstances().sort(FormControlInstance.FORM_CONTROL_INSTANCE_COMPARATOR);

		ListFragment list = getListFragment();
		ListAdapter adapter = list.getListAdapter();
		if (adapter == null) {
			list.setListAdapter(new SurveyResponseAdapter(surveyResponse.getFormControlInstances()));
			// Check current mode before setting adapter
			if (_isShowingSummary) {
				list.setListAdapter(new SummaryItemAdapter());
			} else {
				list.setListAdapter(new SurveyResponseAdapter(new ArrayList<>(surveyResponse.getFormControlInstances())));
			}
		} else {
			_logger.infoFormat("Re-using list adapter from previous usage of survey activity.");
			SurveyResponseAdapter existingSurveyResponseAdapter = getSurveyResponseAdapter();
			if (existingSurveyResponseAdapter != null) {
				// Change notifications are off while the adapter is cleared and refilled, so it
				// redraws once at the end instead of once for each add.
				existingSurveyResponseAdapter.setNotifyOnChange(false);
				existingSurveyResponseAdapter.clear();
				for (FormControlInstance formControlInstance : surveyResponse.getFormControlInstances()) {
					existingSurveyResponseAdapter.add(new FormControlInstanceData(formControlInstance));
				}
				existingSurveyResponseAdapter.notifyDataSetChanged();
			}
		}

		// Repeat and delete flags matter only for the survey adapter; the summary adapter has no
		// FormControlInstanceData rows.
		if (!_isShowingSummary) {
			refreshItemViews();
		}

		// Apply any pending activity result
		if (_activityResult != null) {
			updateQuestionResponseFromResult();
		}

		// Check whether all surveys are visible or not
		updateNoUnansweredQuestionsVisibility(!_isShowingSummary && _isHideAnswered && !areAnySurveysVisible());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// The trimmed consignee name becomes the response value and the captured signature
			// string becomes the extra data, which updateQuestionResponseFromResult stores as the
			// attachment path.
			case REQUEST_CODE_SIGNATURE: {
				if (resultCode == RESULT_OK) {
					String responseValue = data.getStringExtra("com.zenverix.mobile.amx.SignatureCaptured");
					String signee = data.getStringExtra("com.zenverix.mobile.amx.Consignee");
					if(signee != null){
						signee = signee.trim();
					}

					_activityResult = new QuestionResponseResult(signee, responseValue);
					updateQuestionResponseFromResult();
				}
				break;
			}
			case REQUEST_CODE_IMAGE: {
				if (resultCode == RESULT_OK) {
					String filePrefix = data.getStringExtra("com.zenverix.mobile.amx.FilePrefix");
					String responseValue = data.getStringExtra("com.zenverix.mobile.amx.AttachmentPath");
					String comment = data.getStringExtra("com.zenverix.mobile.amx.Comment");

					// A null attachment path means the picture was discarded, so any file already
					// written under the prefix is deleted. The comment still becomes the response
					// value.
					if (responseValue == null) {
						File attachmentFile = AttachmentWithCommentActivity.getFile(filePrefix);

						// Remove the attachment, we've discarded it
						if (attachmentFile.exists()) {
							attachmentFile.delete();
						}
					}

					_activityResult = new QuestionResponseResult(comment, responseValue);
					updateQuestionResponseFromResult();
				}
				break;
			}
			case REQUEST_CODE_SERVICE_LOCATION: {
				if (resultCode == RESULT_OK) {
					ServiceLocationIdentity location = data.getParcelableExtra("com.zenverix.mobile.amx.LocationListFragment.SelectedLocation");
					if (location != null && !TextUtils.isEmpty(location.getId())) {
						// A selected location stores its server key as the value and its id as
						// extra data, which is what the answer shows. With no selection, the key
						// is "-1" and the extra data is the no-response string.
						_activityResult = new QuestionResponseResult(Long.toString(location.getServerKey().getValue()), location.getId());
					} else {
						_activityResult = new QuestionResponseResult(Long.toString(-1), getString(R.string.location_no_response_answer));
					}
					updateQuestionResponseFromResult();
				}
				break;
			}
			// Codes this screen does not own, such as those used by the scanner base class, are
			// passed on.
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	/**
	 * Combines the two three-way checks into a final hide decision. For example, with
	 * hide-answered on and no parent, a text answer "abc" is undecided by both checks, so the row
	 * hides unless one of its immediate children would be shown; with no children it hides.
	 */
	private boolean shouldHideSurveyFromView(FormControlInstance fci, FormControlInstance parentFci, boolean isActive, boolean isSummary) {
		int shouldPrecheckForViewToBeHidden = shouldHideSurveyBeforeHideAnsweredSelected(fci, parentFci, isActive);

		// If either regular surveys w/hide answered mode on or Summary mode, we don't want to show the forms that have answers
		int shouldHideBasedOnChecksForHideAnswered = -1;
		// The pre-check wins whenever it decides; otherwise only hide-answered or summary mode can
		// hide a row.
		if (shouldPrecheckForViewToBeHidden != -1) {
			// We are done determining whether the form should be hidden or not
			_logger.debugFormat("Regular or Summary Survey form: - shouldHide determined based on pre-check of certain forms");
			return shouldPrecheckForViewToBeHidden == 1;
		} else {
			if (isSummary || _isHideAnswered) {
				shouldHideBasedOnChecksForHideAnswered = shouldHideSurveyAfterHideAnsweredWasEnabled(fci, parentFci);

				if (shouldHideBasedOnChecksForHideAnswered != -1) {
					// For summary, an active form's answer is always shown
					if (!isSummary || !isActive) {
						return shouldHideBasedOnChecksForHideAnswered == 1;
					} else {
						return false;
					}
				} else {
					// In summary an undecided row stays visible; in hide-answered mode it stays
					// only while some child would be shown.
					if (isSummary) {
						return false;
					} else if (!areAnyChildrenVisible(fci, getImmediateChildren(fci), false)) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * Rules that apply in every mode. A safe-to-operate question with a response is hidden,
	 * because it is answered through the exit prompt. A child is hidden while its parent's answer
	 * is null or while it is inactive under the parent. A control without a response is shown. A
	 * child of a repeat group follows the group: hidden if the group was computed hidden,
	 * otherwise undecided.
	 */
	private int shouldHideSurveyBeforeHideAnsweredSelected(FormControlInstance fci, FormControlInstance parentFci, boolean isActive) {
		int shouldBeHidden = -1;
		QuestionResponse questionResponse = fci.getQuestionResponse();

		// Check parent for not answered
		if (questionResponse != null && fci.getResponseType() == Question.ResponseType.SafeToOperate) {
			shouldBeHidden = 1;
		} else if (parentFci != null && parentFci.getQuestionResponse() != null) {
			if (parentFci.getQuestionResponse().getValue() == null) {
				shouldBeHidden = 1;
			} else if (!isActive) {
				shouldBeHidden = 1;
			}
		}

		if (shouldBeHidden != -1) {
			return shouldBeHidden;
		} else {
			if (questionResponse == null) {
				shouldBeHidden = 0;
			} else if (parentFci != null && parentFci.getFormControl().getType() == FormControl.Type.RepeatGroup
					&& parentFci.getWasFormVisibilityComputed()) {
				// The group's visibility is used only after its own row has been bound, since
				// getView is where it is computed.
				shouldBeHidden = parentFci.getIsFormVisible() ? -1 : 1;
			}
		}
		return shouldBeHidden;
	}

	/**
	 * Rules that apply only in hide-answered or summary mode. Repeat-group children are always
	 * shown. An image or signature question hides only when it has both an attachment and a
	 * non-blank value. Any other question with an empty value is shown. Everything else is
	 * undecided.
	 */
	private int shouldHideSurveyAfterHideAnsweredWasEnabled(FormControlInstance fci, FormControlInstance parentFci) {
		int shouldBeHidden = -1;
		// Children of repeat groups are always shown
		if (parentFci != null && parentFci.getFormControl().getType() == FormControl.Type.RepeatGroup) {
			shouldBeHidden = 0;
		} else {
			QuestionResponse questionResponse = fci.getQuestionResponse();

			// If not an attachment question type, a blank response is shown; otherwise undecided.
			// blank values can occur if we clear responses
			if ((fci.getResponseType() == Question.ResponseType.Image || fci.getResponseType() == Question.ResponseType.Signature)
					&& questionResponse != null) {

				String value = questionResponse.getValue();
				if (!TextUtils.isEmpty(value)) {
					// Trimming makes a value of only spaces count as blank; for example, a
					// signature with an attachment and a value of "  " stays shown.
					value = value.trim();
				}

				// Hide only when there is both an attachment and an answer, otherwise show
				if (questionResponse.hasAttachment() && !TextUtils.isEmpty(value)) {
					shouldBeHidden = 1;
				} else {
					shouldBeHidden = 0;
				}
			} else if (questionResponse != null && TextUtils.isEmpty(questionResponse.getValue())) {
				shouldBeHidden = 0;
			}
		}
		return shouldBeHidden;
	}

	/**
	 * Decides whether a row has anything visible below it. An inspection answer that is not
	 * positive counts as visible on its own. Other rows recurse through shouldHideSurveyFromView
	 * on each immediate child, with the child's activity worked out against this row, and stop at
	 * the first child that would be shown. The inspection branch needs a non-null response, which
	 * holds here because the pre-check shows rows without one.
	 */
	private boolean areAnyChildrenVisible(FormControlInstance fci, List<FormControlInstance> children, boolean isSummary) {
		QuestionResponse questionResponse = fci.getQuestionResponse();
		if (fci.getResponseType() == Question.ResponseType.Inspection) {
			return !questionResponse.isPositive();
		}
		else{
			if (children.isEmpty()) {
				// No children at this level
				return false;
			}
			for (FormControlInstance child : children) {
				boolean isChildActive = child.isActive(fci);
				boolean isChildToBeShown = !shouldHideSurveyFromView(child, fci, isChildActive, isSummary);

				if (isChildToBeShown) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Runs the exit one prompt at a time. Each listener answer calls surveyExit again until no
	 * prompt is left, then it saves. The order is unanswered inspections, then safe to operate,
	 * then the anytime send prompt. For example, a complete anytime survey first asks send or
	 * save; Send marks the prompt answered and calls surveyExit(true), which saves, sends and
	 * creates a duplicate assignment.
	 */
	private void surveyExit(boolean save) {
		SurveyAssignment assignment = _surveyResponse.getSurveyAssignment();
		// Surveys performed anytime will be sent to HQ and a duplicate downloaded
		boolean isPerformedAnytimeSurvey = assignment.getPerformedAt() == PerformedAt.Anytime;
		boolean areAllQuestionsAnswered = _surveyResponse.isComplete();

		// A questionResource of zero means nothing is left to ask; a positive of zero means the
		// dialog uses its default buttons.
		int questionResource = 0;
		int negative = 0;
		int positive = 0;

		if (_unansweredInspectionQuestions != null) {
			questionResource = R.string.survey_inspections_default_question;
		} else if (_safeToOperateQuestion != null) {
			questionResource = R.string.survey_safe_to_operate_question;
		} else {
			// Get user confirmation before exiting if there are unanswered questions and exiting at ANY TIME or as COMPLETE
			if (!_sendSurveyResultPrompted && isPerformedAnytimeSurvey) {
				if (areAllQuestionsAnswered) {
					questionResource = R.string.send_survey_result;
					negative = R.string.save;
					positive = R.string.send;
				} else {
					questionResource = R.string.send_survey_warning;
					negative = R.string.save;
					positive = R.string.complete_now;
				}
			}
		}

		boolean finalIsPerformedAnytimeSurvey = isPerformedAnytimeSurvey;
		DialogHelper.IDialogResultListener listener = (result) -> {
			// Cancelling leaves the screen open with nothing saved; the next back press collects
			// the questions again and restarts the prompts.
			if (result == DialogHelper.DialogResult.Canceled)
			{
				// Ignore cancellation
				return;
			}
			if (_unansweredInspectionQuestions != null) {
				// Respond unanswered inspection questions based on user's input
				if (result == DialogHelper.DialogResult.Positive) {
					for (FormControlInstance item : _unansweredInspectionQuestions) {
						Question question = ((Question) item.getFormControl());
						QuestionResponse questionResponse = item.getQuestionResponse();
						questionResponse.setValue(question.getPositiveResponse());
						questionResponse.setAnswerTime(new Date());
						questionResponse.setPositive(true);
					}
				}
				_unansweredInspectionQuestions = null;
			} else if (_safeToOperateQuestion != null) {
					// The safe-to-operate answer is stored as the text "true" or "false" according
					// to the button pressed.
					boolean isSafeToOperate = result == DialogHelper.DialogResult.Positive;
					_safeToOperateQuestion.getQuestionResponse().setAnswerTime(new Date());
					_safeToOperateQuestion.getQuestionResponse().setValue(String.valueOf(isSafeToOperate));
					_safeToOperateQuestion = null;
			} else if (finalIsPerformedAnytimeSurvey) {
				// For an incomplete anytime survey, Complete Now returns and leaves the user on
				// the survey; Save marks the prompt answered and exits, saving without sending.
				if (!areAllQuestionsAnswered) {
					if (result == DialogHelper.DialogResult.Negative) {
						_sendSurveyResultPrompted = true;
						surveyExit(false);
					}
					return;
				}

				// Survey is completed, user only needs to be prompted once to send
				_sendSurveyResultPrompted = true;
				if (result == DialogHelper.DialogResult.Positive) {
					surveyExit(true);
					return;
				}
				// Otherwise user did not say yes to send
			}

			// Continue the exit flow now that this prompt has been handled
			surveyExit(false);
		};

		// Saves at once when nothing is left to ask, or when an anytime survey was never started,
		// in which case any pending prompts are skipped. The response is sent, and an anytime
		// assignment duplicated, only when sending was requested and every question is answered.
		if ((!_surveyResponse.isStarted() && isPerformedAnytimeSurvey) || questionResource == 0) {
			// Sort the responses so they save in the right order
			_surveyResponse.getFormControlInstances().sort(FormControlInstance.FORM_CONTROL_INSTANCE_COMPARATOR);

			ManifestManipulator manipulator = new ManifestManipulator();
			manipulator.saveSurveyResponse(_surveyResponse);

			if (save && areAllQuestionsAnswered) {
				manipulator.sendSurveyResponseMessage(assignment);

				if (isPerformedAnytimeSurvey) {
					manipulator.createDuplicateSurveyAssignment(assignment);
				}
			}

			setResult(RESULT_OK, getIntent());
			finish();
		} else if (positive == 0) {
			// No buttons to set
			DialogHelper.showConfirmationDialog(SurveyActivity.this, questionResource, listener);
		} else {
			// Use any buttons that were assigned
			DialogHelper.showConfirmationDialog(SurveyActivity.this, questionResource, false, positive, negative, listener);
		}
	}

	/**
	 * The instance is stored in the view model before the dialog opens, because the fragment
	 * receives only the instance key; onSuccessfulScan later looks the instance up by that same
	 * key.
	 */
	private void showDialogFragment(FormControlInstance formControlInstance) {
		viewModel = new ViewModelProvider(this).get(SurveyViewModel.class);
		viewModel.setFormControl(formControlInstance);
		SurveyDialogFragment dialogFragment = SurveyDialogFragment.newInstance(formControlInstance.getKey().getValue());
		dialogFragment.show(getSupportFragmentManager(), FORM_DIALOG);
	}

	/**
	 * Whichever list occupies the content container: the survey list, or the summary list while it
	 * is on the back stack.
	 */
	private ListFragment getListFragment() {
		return (ListFragment)getSupportFragmentManager().findFragmentById(R.id.survey_content);
	}

	/**
	 * Applies a pending activity result to the question last clicked. It waits, keeping the
	 * result, until the response, the result and the clicked sequence are all present, and
	 * onLoadComplete calls it again. The result is dropped afterwards even if no instance matched.
	 */
	private void updateQuestionResponseFromResult() {
		if (_surveyResponse == null || _activityResult == null || _currentResponseSequence == null) {
			// This will get called again when the async task completes
			return;
		}

		for (FormControlInstance formControlInstance : _surveyResponse.getFormControlInstances()) {
			QuestionResponse questionResponse  = formControlInstance.getQuestionResponse();
			if (formControlInstance.equalsBySequence(_currentResponseSequence, _currentResponseRepetitionNumber)) {

				// An empty value is stored as null, so a returned empty string reads as
				// unanswered.
				if (TextUtils.isEmpty(_activityResult.getResponseValue())) {
					questionResponse.setValue(null);
				} else {
					questionResponse.setValue(_activityResult.getResponseValue());
				}
				// Extra data holds the shown location id for ServiceLocation questions and the
				// attachment path for every other type.
				if (((Question)formControlInstance.getFormControl()).getResponseType() == Question.ResponseType.ServiceLocation) {
					questionResponse.setExtraData(_activityResult.getExtraData());
				} else {
					questionResponse.setAttachmentPath(_activityResult.getExtraData());
				}

				// The answer time records only a real answer; for example, a discarded image with
				// an empty comment has a null value and no path, so its answer time is cleared.
				if (!questionResponse.hasAttachment() && questionResponse.getValue() == null) {
					questionResponse.setAnswerTime(null);
				} else {
					questionResponse.setAnswerTime(new Date());
				}

				notifyResponseUpdated(formControlInstance);
			}
		}

		_activityResult = null;
	}

	/**
	 * True if any instance was either never bound or was bound as visible; false only when every
	 * instance was computed hidden, and also for an empty list. Visibility is filled in by
	 * SurveyResponseAdapter.getView, so rows not yet drawn count as visible.
	 */
	public boolean areAnySurveysVisible() {
		for (FormControlInstance formControlInstance : _surveyResponse.getFormControlInstances()) {
			if (formControlInstance.getWasFormVisibilityComputed() && !formControlInstance.getIsFormVisible()) {
				// It was checked and is not visible, so don't count it
				continue;
			} else {
				// It was not checked at all, or it was checked and was visible
				return true;
			}
		}
		return false;
	}

	/**
	 * The divider is set to zero while the empty message shows, and restored to the height
	 * captured in onPostCreate once the message hides.
	 */
	private void updateNoUnansweredQuestionsVisibility(boolean shouldShow) {
		if (_noUnansweredQuestionsText != null) {
			_noUnansweredQuestionsText.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
		}
		if (shouldShow) {
			getListFragment().getListView().setDividerHeight(0);
		} else {
			if (getListFragment().getListView().getDividerHeight() != _listViewDividerHeight) {
				getListFragment().getListView().setDividerHeight(_listViewDividerHeight);
			}
		}
	}

	/**
	 * The clear and save buttons are hidden in summary mode, so leaving the summary must call this
	 * again to bring them back.
	 */
	private void updateButtonVisibility() {
		_clearButton.setVisibility(_isShowingSummary ? View.GONE : View.VISIBLE);
		_saveButton.setVisibility(_isShowingSummary ? View.GONE : View.VISIBLE);
	}

	/**
	 * Collects all descendants depth first, each child placed before its own descendants.
	 */
	private List<FormControlInstance> getAllChildren(FormControlInstance parent) {
		List<FormControlInstance> allChildren = new ArrayList<>();
		List<FormControlInstance> immediateChildren = getImmediateChildren(parent);
		for (FormControlInstance child : immediateChildren) {
			allChildren.add(child);
			allChildren.addAll(getAllChildren(child));
		}

		return allChildren;
	}

	/**
	 * Template children for a new repetition: original instances with repetition number 0 exactly
	 * one level below the parent, whose parent sequence starts with the parent's full sequence and
	 * ends in the parent's sequence. For example, a parent with parent sequence "2", full sequence
	 * "2.3" and sequence 3 takes a child with parent sequence "2.3": levels 2 and 3 differ by -1,
	 * the prefix matches, and the last segment is 3.
	 */
	private List<FormControlInstance> getAllOriginalChildrenBelowRepeatGroup(FormControlInstance parent) {
		ArrayList<FormControlInstance> allChildren = new ArrayList<>();
		for (FormControlInstance child : _surveyResponse.getFormControlInstances()) {
			// Parent cannot be its own child
			if (parent.equals(child)) {
				continue;
			}
			// Can only consider original data
			if (child.getRepetitionNumber() != 0) {
				continue;
			}
			// Make sure the child's parent sequence and parent's sequence line up
			if(getNumLevelsDifferenceBetweenTwoChildren(parent, child) == -1 &&
					child.getFormControl().getParentSequence().startsWith(parent.getFormControl().getFullSequence()) &&
					getLastDigitOfParentSequence(child.getFormControl()) == parent.getFormControl().getSequence()){
				allChildren.add(child);
			}
		}
		return allChildren;
	}

	/**
	 * Negative when the second control sits deeper than the first; -1 means exactly one level
	 * deeper.
	 */
	private int getNumLevelsDifferenceBetweenTwoChildren(FormControlInstance child1, FormControlInstance child2){
		int child1Level = getLevelFromParentSequence(child1.getFormControl().getParentSequence());
		int child2Level = getLevelFromParentSequence(child2.getFormControl().getParentSequence());

		return child1Level - child2Level;
	}

	/**
	 * Depth from a parent sequence: an empty string is level 1, a single segment level 2, and each
	 * period adds one more, so "1.4.2" is level 4.
	 */
	private int getLevelFromParentSequence(String parentSeq){
		int level;
		if(parentSeq.isEmpty()){
			level = 1;
		}
		else{
			int indexOfFirstPeriod = parentSeq.indexOf('.');
			if(indexOfFirstPeriod == -1){
				level = 2;
			}
			else{
				int numPeriods = parentSeq.length() - parentSeq.replace(".","").length();
				level = numPeriods + 2;
			}
		}
		return level;
	}

	/**
	 * Last dot-separated segment of the parent sequence as a number, for example 2 for "1.4.2" and
	 * 5 for "5"; -1 when the parent sequence is null or empty. A segment that is not numeric makes
	 * parseInt throw.
	 */
	private int getLastDigitOfParentSequence(FormControl fc) {
		String parentSeq = fc.getParentSequence();
		int lastDigit = -1;
		if (parentSeq != null && !parentSeq.isEmpty()) {
			int indexOfLastPeriod = parentSeq.lastIndexOf(".");
			if (indexOfLastPeriod == -1) {
				// If there's no . to denote end of the previous seq, the current parent is the first digit of the parentSeq
				lastDigit = Integer.parseInt(parentSeq);
			} else {
				String firstDigitStr = parentSeq.substring(1 + indexOfLastPeriod);
				lastDigit = Integer.parseInt(firstDigitStr);
			}
		}
		return lastDigit;
	}

	/**
	 * Linear scan over all instances, matched through equalsBySequence with the child's parent
	 * sequence and repetition number. Callers run it inside loops, so refreshes cost time
	 * proportional to the square of the instance count.
	 */
	private List<FormControlInstance> getImmediateChildren(FormControlInstance parent) {
		ArrayList<FormControlInstance> immediateChildren = new ArrayList<>();
		for (FormControlInstance child : _surveyResponse.getFormControlInstances()) {
			if (child.getFormControl().getParentSequence() != null &&
					parent.equalsBySequence(child.getFormControl().getParentSequence(), child.getRepetitionNumber())) {
				immediateChildren.add(child);
			}
		}
		return immediateChildren;
	}

	/**
	 * Sets the enable flags of every repeat group. Delete is enabled on children whose sequence
	 * equals the highest child sequence, once any repetition above 0 exists. Repeat is enabled
	 * only when the highest repetition has a non-empty response. For example, repetitions 0 and 1
	 * with 1 unanswered give 1 against 0, so repeat is disabled until that repetition is answered.
	 */
	private void refreshItemViews() {
		for (FormControlInstance formControlInstance : _surveyResponse.getFormControlInstances()) {
			if (formControlInstance.getFormControl().getType() == FormControl.Type.RepeatGroup) {
				int maxSeq = 0, maxRepetitionWithValidResponse = -1, maxReps = 0;
				List<FormControlInstance> children = getImmediateChildren(formControlInstance);
				for (FormControlInstance child : children) {
					// No repeat group in chain of questions
					if (child.getFormControl().getType() == FormControl.Type.RepeatGroup) {
						continue;
					}
					if (child.getFormControl().getSequence() > maxSeq) {
						maxSeq = child.getFormControl().getSequence();
					}
					if (child.getRepetitionNumber() > maxRepetitionWithValidResponse
							&& child.getQuestionResponse() != null
							&& !child.getQuestionResponse().isEmpty()) {
						maxRepetitionWithValidResponse = child.getRepetitionNumber();
					}
					if (child.getRepetitionNumber() > maxReps) {
						maxReps = child.getRepetitionNumber();
					}
				}

				// For debugging
				StringBuilder b = new StringBuilder();
				for (FormControlInstance child : children) {
					b.append(child.getFormControl().getDescriptor()).append(child.getResponseType().toString()).append(child.getFilePrefix()).append(", ");
				}
				_logger.debugFormat("Max values for children of " + formControlInstance.getFormControl().getDescriptor()
						+ formControlInstance.getResponseType().toString() + formControlInstance.getFilePrefix() + " are: maxSeq" + maxSeq + ", maxRepetitionWithValidResponse"
						+ maxRepetitionWithValidResponse + ", maxReps" + maxReps);
				_logger.debugFormat("All children to show delete buttons for are: " + b);

				boolean shouldEnableDeleteButtonsForSeq;
				for (FormControlInstance child : children) {
					FormControlInstanceData instanceData = getViewDataFor(child);
					shouldEnableDeleteButtonsForSeq = maxReps > 0 && child.getFormControl().getSequence() == maxSeq;
					_logger.debugFormat("Setting delete buttons to visible: " + shouldEnableDeleteButtonsForSeq + " for: " + child.getFormControl().getDescriptor() + child.getResponseType().toString() + child.getFilePrefix());
					if (instanceData != null) {
						instanceData.setIsDeleteEnabled(shouldEnableDeleteButtonsForSeq);
					}
				}

				// Can't repeat anything until the latest repetition has a valid response
				boolean shouldEnableRepetitionForRepeatGroupView = maxReps <= maxRepetitionWithValidResponse;
				FormControlInstanceData instanceData = getViewDataFor(formControlInstance);
				if (instanceData != null) {
					instanceData.setIsRepetitionEnabled(shouldEnableRepetitionForRepeatGroupView);
				}
			}
		}
	}

	/**
	 * Finds the adapter row for an instance by identity, not equality; returns null when there is
	 * no adapter or no matching row.
	 */
	private FormControlInstanceData getViewDataFor(FormControlInstance formControlInstance) {
		ListAdapter adapter = getListFragment().getListAdapter();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				FormControlInstanceData instanceData = (FormControlInstanceData)adapter.getItem(i);
				if (formControlInstance == instanceData.getFormControlInstance()) {
					return instanceData;
				}
			}
		}

		return null;
	}

	/**
	 * Returns the survey adapter, unwrapping it from a header wrapper if needed; returns null in
	 * summary mode or before an adapter is set, so callers check for null.
	 */
	private SurveyResponseAdapter getSurveyResponseAdapter() {
		ListAdapter adapter = getListFragment().getListAdapter();

		if (adapter instanceof SurveyResponseAdapter) {
			return (SurveyResponseAdapter) adapter;
		} else if (adapter instanceof HeaderViewListAdapter) {
			return (SurveyResponseAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return null;
	}

	/**
	 * An activity result reduced to a response value plus one extra string, either an attachment
	 * path or a location id, depending on the question type.
	 */
	private static final class QuestionResponseResult {
		private final String _responseValue;
		private final String _extraData;

		public QuestionResponseResult(String responseValue, String extraData) {
			_responseValue = responseValue;
			_extraData = extraData;
		}

		public String getResponseValue() {
			return _responseValue;
		}

		public String getExtraData() {
			return _extraData;
		}
	}

	/**
	 * Survey list adapter over FormControlInstanceData wrappers. The two view types make the list
	 * recycle rows only between views of the same class, so the casts in getView hold.
	 */
	private class SurveyResponseAdapter extends ArrayAdapter<FormControlInstanceData> {
		private static final int VIEW_TYPE_QUESTION = 0;
		private static final int VIEW_TYPE_REPEAT_GROUP = 1;

		public SurveyResponseAdapter(List<FormControlInstance> items) {
			super(SurveyActivity.this, 0);
			for (FormControlInstance fci : items) {
				add(new FormControlInstanceData((fci)));
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public int getItemViewType(int position) {
			FormControlInstanceData data = getItem(position);
			if (data != null) {
				switch(data.getFormControlInstance().getFormControl().getType()) {
					case RepeatGroup:
						return VIEW_TYPE_REPEAT_GROUP;
					case Question:
					default:
						return VIEW_TYPE_QUESTION;
				}
			}
			return VIEW_TYPE_QUESTION;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FormControlInstanceData data = getItem(position);
			int viewType = getItemViewType(position);

			if (convertView == null) {
				if (viewType == VIEW_TYPE_REPEAT_GROUP) {
					convertView = new FormControlRepeatGroupView(SurveyActivity.this);
					((FormControlRepeatGroupView)convertView).setRepeatGroupRepeatClickedListener(SurveyActivity.this);
				} else {
					convertView = new SurveyQuestionView(SurveyActivity.this);
					((SurveyQuestionView) convertView).setQuestionResponseClickListener(SurveyActivity.this);
				}
			}

			if (data != null) {
				FormControlInstance fci = data.getFormControlInstance();
				if (convertView instanceof FormControlRepeatGroupView) {
					((FormControlRepeatGroupView) convertView).setRepeatGroup(data);
				} else {
					((SurveyQuestionView) convertView).setQuestionInstance(data);
				}
				FormControlInstance parentFci = _surveyResponse.getParentFormControlInstance(fci);
				boolean isActive = fci.isActive(parentFci);
				boolean shouldHideSurvey = shouldHideSurveyFromView(fci, parentFci, isActive, false);

				fci.setIsFormVisible(!shouldHideSurvey);
				fci.setWasFormVisibilityComputed(true);

				_logger.debugFormat("Viewing Regular Survey form: " + fci.getFormControl().getDescriptor() + fci.getResponseType().toString() + ", with repNum: " + fci.getRepetitionNumber() + ", isVisible: "
						+ fci.getIsFormVisible() + " isActive: " + isActive);

				convertView.setVisibility(shouldHideSurvey ? View.GONE : View.VISIBLE);
				if (!_isShowingSummary) {
					if (convertView instanceof FormControlRepeatGroupView) {
						((FormControlRepeatGroupView) convertView).setRepeatGroupViewVisibility(!shouldHideSurvey);
					} else {
						((SurveyQuestionView) convertView).setQuestionContentLayoutVisibility(!shouldHideSurvey);
					}
				}

				// Clear response and don't show if not active
				if (!isActive && fci.getQuestionResponse() != null) {
					fci.getQuestionResponse().setValue(null);
				}
				// Check whether all surveys are visible or not
				updateNoUnansweredQuestionsVisibility(!_isShowingSummary && _isHideAnswered && shouldHideSurvey && !areAnySurveysVisible());
			}

			return convertView;
		}
	}

	/**
	 * Summary list over the response's own instance list. Each row shows the question text and
	 * answer, is indented by depth, and is hidden with summary rules that keep the answers of
	 * active questions visible.
	 */
	private class SummaryItemAdapter extends ArrayAdapter<FormControlInstance> {
		public SummaryItemAdapter() {
			super(SurveyActivity.this, R.layout.view_surveyquestion_summary, _surveyResponse.getFormControlInstances());
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = (convertView == null) ? LayoutInflater.from(getContext())
					.inflate(R.layout.view_surveyquestion_summary, null) : convertView;

			TextView questionView =  view.findViewById(R.id.question_text);
			TextView responseView = view.findViewById(R.id.response_value);

			FormControlInstance item = getItem(position);
			FormControlInstancePresenter formControlInstancePresenter = new FormControlInstancePresenter(item, true);

			String sequence = "";
			String descriptor = "";
			String responseType = "";
			int repetitionNumber = 0;
			boolean isVisible = false;
			boolean isActive = false;
			boolean shouldHideSurvey = false;

			TextView marginView = view.findViewById(R.id.margin);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) marginView.getLayoutParams();
			if (item != null) {
				FormControl formControl = item.getFormControl();
				descriptor = formControl.getDescriptor();
				responseType = formControl.getResponseType().toString();
				repetitionNumber = item.getRepetitionNumber();
				isVisible = item.getIsFormVisible();
				questionView.setText(formControlInstancePresenter.getFormControlText());

				if (formControl instanceof Question) {
					Question question = (Question)formControl;
					// A question that requires either a response or an attachment gets the
					// required style.
					if (!question.isResponseRequired() && !question.isAttachmentRequired()) {
						TextViewCompat.setTextAppearance(questionView, R.style.survey_question);
					} else {
						TextViewCompat.setTextAppearance(questionView, R.style.required_survey_question);
					}
				} else {
					TextViewCompat.setTextAppearance(questionView, R.style.survey_question);
				}

				sequence = formControl.getFullSequence();
				// The indentation weight is the number of periods in the full sequence, so "1.2.3"
				// is indented with weight 2 while a top-level "4" gets 0.
				params.weight = StringUtils.countOccurrences(sequence, ".");
				marginView.setLayoutParams(params);

				FormControlInstance parentFci = _surveyResponse.getParentFormControlInstance(item);
				isActive = item.isActive(parentFci);

				shouldHideSurvey = shouldHideSurveyFromView(item, parentFci, isActive, true);
			}
			// The answer text comes from the presenter, which is set even when the item is null.
			responseView.setText(formControlInstancePresenter.getAnswerText());

			_logger.debugFormat("Summary form: " + descriptor + responseType + ", with repNum: " + repetitionNumber + ", isVisible: " + isVisible
					+ " isActive: " + isActive + ", shouldHideSurvey: " + shouldHideSurvey + ", with layoutParams: " + params + " and weight: " + params.weight);
			// Both the row and its inner text containers are collapsed, so a hidden summary row
			// takes up no height.
			view.setVisibility(shouldHideSurvey ? View.GONE : View.VISIBLE);
			marginView.setVisibility(shouldHideSurvey ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.summary_questions_texts).setVisibility(shouldHideSurvey ? View.GONE : View.VISIBLE);
			view.findViewById(R.id.summary_questions_texts_outer).setVisibility(shouldHideSurvey ? View.GONE : View.VISIBLE);

			return view;
		}
	}

	/**
	 * Wraps a form control instance with the repeat and delete enable flags that refreshItemViews
	 * sets and the row views read while binding.
	 */
	public static final class FormControlInstanceData {
		private FormControlInstance _formControlInstance;
		private boolean _isRepetitionEnabled;
		private boolean _isDeleteEnabled;

		/**
		 * Only this activity creates wrappers, one for each instance it adds to the survey
		 * adapter.
		 */
		private FormControlInstanceData(FormControlInstance formControlInstance) {
			_formControlInstance = formControlInstance;
		}

		public FormControlInstance getFormControlInstance() {
			return _formControlInstance;
		}

		public void setFormControlInstance(FormControlInstance formControlInstance) {
			_formControlInstance = formControlInstance;
		}

		public boolean isRepetitionEnabled() {
			return _isRepetitionEnabled;
		}

		public void setIsRepetitionEnabled(boolean isRepetitionEnabled) {
			_isRepetitionEnabled = isRepetitionEnabled;
		}

		public boolean isDeleteEnabled() {
			return _isDeleteEnabled;
		}

		public void setIsDeleteEnabled(boolean isDeleteEnabled) {
			_isDeleteEnabled = isDeleteEnabled;
		}
	}

	/**
	 * Discards all answers of a survey. Attachment files are deleted and the response is cleared
	 * on a background thread, then the listener runs on the main thread once the task finishes.
	 */
	private static final class ClearResponsesTask extends AsyncTask<Void,Void,Void> {
		private final SurveyResponse response;
		private final OnTaskCompletedListener listener;

		public ClearResponsesTask(SurveyResponse surveyResponse, ClearResponsesTask.OnTaskCompletedListener listener) {
			response = surveyResponse;
			this.listener = listener;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			for (FormControlInstance fci : response.getFormControlInstances()) {
				if(fci.getQuestionResponse() == null){
					continue;
				}
				if (fci.getQuestionResponse().hasAttachment()) {
					// The attachment path is treated as a URI and only its path part is used to
					// find the file; the response is cleared even when some files cannot be found.
					Uri attachmentUri = Uri.parse(fci.getQuestionResponse().getAttachmentPath());
					if (attachmentUri != null) {
						String attachmentPath = attachmentUri.getPath();
						if (attachmentPath != null) {
							File attachmentToDelete = new File(attachmentPath);

							// Remove the attachment, we've discarded it
							if (attachmentToDelete.exists()) {
								attachmentToDelete.delete();
							}
						}
					}
				}
			}
			response.clear();

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			if (listener != null) {
				listener.onTaskCompleted();
			}
		}

		public interface OnTaskCompletedListener {
			void onTaskCompleted();
		}
	}

	/**
	 * Answers saved from the dialog fragment go through the same refresh as activity results.
	 */
	@Override
	public void onFormResponse(FormControlInstance formControlInstance) {
		notifyResponseUpdated(formControlInstance);
	}

	/**
	 * Tells the scanner base class to keep hardware scanning turned on while this screen is open.
	 */
	@Override
	public boolean isScanningEnabled() {
		return true;
	}
}
