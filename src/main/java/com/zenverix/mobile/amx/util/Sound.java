package com.zenverix.mobile.amx.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.IOException;

/**
 * Plays short sounds through MediaPlayer, and falls back to vibration when the stream volume is
 * zero.
 */
public class Sound
{
	/**
	 * A duration of 0 means the sound plays once and is not looped or stopped by a timer.
	 */
	public static final int IGNORE_DURATION = 0;

	// 5 seconds
	public static final int DEFAULT_ALARM_DURATION = 5000;

	private static final int DEFAULT_VIBRATE_DURATION = 250;
	private static final ILog _logger = LogManager.getLogger("Sound");
	private final Context _context;
	private final AudioManager _audioManager;
	private final Vibrator _vibrator;

	/**
	 * Constructs a new Sound to use for audio playback
	 */
	public Sound()
	{
		this(ZenverixApplication.getInstance());
	}

	/**
	 * Constructs a new Sound to use for audio playback
	 *
	 * @param context the context to use for loading the audio URI resource for playback
	 */
	public Sound(Context context)
	{
		_context = context;
		_audioManager = (AudioManager)_context.getSystemService(Context.AUDIO_SERVICE);
		_vibrator = new Vibrator(_context);
	}

	/**
	 * Plays the device's default alarm
	 */
	public void playAlarm(long duration)
	{
		play(Settings.System.DEFAULT_ALARM_ALERT_URI, AudioManager.STREAM_ALARM, duration);
	}

	/**
	 * Plays the device the scan failure sound
	 */
	public void playScanFailure()
	{
		// The scan failure sound checks the alarm volume here so that it can use its own
		// three-pulse vibration pattern instead of play's single vibration.
		if (_audioManager.getStreamVolume(AudioManager.STREAM_ALARM) > 0)
		{
			play(Uri.parse("android.resource://com.zenverix.mobile.amx/" + R.raw.badscan), AudioManager.STREAM_ALARM, IGNORE_DURATION);
		}
		else if (_vibrator.hasVibrator())
		{
			_vibrator.vibrate(new long[] { 0, 125, 50, 125, 50, 125 }, -1);
		}
	}

	/**
	 * Plays the device's scan success sound
	 */
	public void playScanSuccess()
	{
		play(Uri.parse("android.resource://com.zenverix.mobile.amx/" + R.raw.goodread), AudioManager.STREAM_ALARM, IGNORE_DURATION);
	}

	/**
	 * Plays a specified URI of audio
	 *
	 * @param uri    the uri to the audio resource
	 * @param stream the stream type to use for audio playback
	 */
	public void play(Uri uri, final int stream, final long duration)
	{
		try
		{
			if (uri != null)
			{
				if (_audioManager.getStreamVolume(stream) > 0)
				{
					final MediaPlayer mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(_context, uri);
					mediaPlayer.setAudioStreamType(stream);
					// A positive duration loops the sound, and a delayed handler stops and
					// releases it after that many milliseconds.
					mediaPlayer.setLooping(duration > 0);
					if (duration <= 0)
					{
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							@Override
							public void onCompletion(MediaPlayer mp)
							{
								mp.release();
							}
						});
					}
					mediaPlayer.prepare();
					mediaPlayer.start();
					// With IGNORE_DURATION the player is released when playback completes.
					if (duration > 0)
					{
						// Handler() binds to the calling thread's Looper, so play must be called
						// from a thread that has one.
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (mediaPlayer.isPlaying())
								{
									mediaPlayer.stop();
								}
								mediaPlayer.reset();
								mediaPlayer.release();
							}
						}, duration);
					}
				}
				else if (_vibrator.hasVibrator())
				{
					// When muted, the vibration is 250 ms for IGNORE_DURATION and otherwise lasts
					// the requested duration.
					_vibrator.vibrate(duration == IGNORE_DURATION ? DEFAULT_VIBRATE_DURATION : duration);
				}
			}
		}
		catch (IOException e)
		{
			_logger.debug("playSound", e);
		}
	}
}
