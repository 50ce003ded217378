/*
 * Speaks text through the platform text-to-speech engine as a started service. say sends each text
 * as a start intent; texts queue in order and are held until onInit reports the engine ready, then
 * handed to the engine with QUEUE_ADD. A counter of handed-over utterances drops as each finishes
 * or fails, and the service stops itself when it reaches zero, or at once if the engine fails to
 * initialise.
 */
package com.zenverix.mobile.amx.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.util.HashMap;
import java.util.LinkedList;

public class SpeechService extends Service implements TextToSpeech.OnInitListener
{
	private static final String EXTRA_TEXT = "text";

	private final LinkedList<String> _pendingText = new LinkedList<>();
	private final ILog _logger = LogManager.getLogger("SpeechService");

	private TextToSpeech _tts;
	/**
	 * False until onInit succeeds; texts arriving before then are only queued.
	 */
	private boolean _isReady;
	/**
	 * Counts utterances passed to the engine that have not yet finished or failed.
	 */
	private int _pendingUtteranceCount;

	public static void say(Context context, String text)
	{
		context.startService(new Intent(context, SpeechService.class)
				.putExtra(EXTRA_TEXT, text));
	}

	@Override public void onCreate()
	{
		super.onCreate();
		_logger.debugFormat("Initializing TTS Engine");
		_tts = new TextToSpeech(this, this);
	}

	@Override public void onDestroy()
	{
		super.onDestroy();
		_logger.debugFormat("Destroying TTS engine");
		_pendingText.clear();
		// Releases the engine; queued texts that were never spoken are dropped by the clear above.
		_tts.shutdown();
		_tts = null;
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String text = intent.getStringExtra(EXTRA_TEXT);
		_logger.debugFormat("Queueing TTS message: %s", text);
		_pendingText.add(text);
		if (_isReady)
			sayNext();
		// START_NOT_STICKY keeps the system from restarting the service after it is killed, so
		// unspoken texts are not replayed.
		return START_NOT_STICKY;
	}

	@Override public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override public void onInit(int status)
	{
		if (status != TextToSpeech.SUCCESS)
		{
			_logger.debugFormat("TTS setup failed");
			stopSelf();
			return;
		}
		_logger.debugFormat("TTS is ready");
		_tts.setOnUtteranceProgressListener(new UtteranceProgressListener()
		{
			@Override public void onStart(String s)
			{
			}

			@Override public void onDone(String s)
			{
				_logger.debugFormat("Utterance Complete");
				decrementPendingCount();
			}

			@Override public void onError(String s)
			{
				_logger.debugFormat("Utterance completed with error");
				decrementPendingCount();
			}
		});
		_isReady = true;
		// Drains every text queued while the engine was starting.
		while (!_pendingText.isEmpty())
			sayNext();
	}

	private void decrementPendingCount()
	{
		// With three texts spoken, the count goes 3, 2, 1, 0 as each utterance ends, and the
		// service stops only after the last one.
		if (--_pendingUtteranceCount == 0)
		{
			_logger.debugFormat("No more utterances");
			stopSelf();
		}
	}

	private void sayNext()
	{
		if (_pendingText.isEmpty())
			return;
		_logger.debugFormat("Speaking next message");
		_pendingUtteranceCount++;
		String text = _pendingText.removeFirst();
		HashMap<String, String> params = new HashMap<>();
		// An utterance id is needed for the progress listener to be called; ids made in the same
		// millisecond can repeat, which the counter does not depend on.
		params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(System.currentTimeMillis()));
		_tts.speak(text, TextToSpeech.QUEUE_ADD, params);
	}
}
