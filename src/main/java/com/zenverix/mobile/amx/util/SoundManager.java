/*
 * Plays good-scan, bad-scan and alarm sounds through a SoundPool on the alarm stream, loading each
 * sound the first time it is requested and caching it by URI. When the alarm stream volume is
 * zero, it vibrates with the sound's pattern instead of playing. Loading is asynchronous: a play
 * request for an unloaded sound sets a pending flag, and onLoadComplete plays the sound once
 * SoundPool reports success. A second map keyed by SoundPool sound id lets that callback find the
 * SoundInfo. release frees the pool.
 */
package com.zenverix.mobile.amx.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.Settings;
import android.util.SparseArray;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;

import java.io.IOException;
import java.util.HashMap;

public class SoundManager implements SoundPool.OnLoadCompleteListener
{
	private static final int STREAM_TYPE = AudioManager.STREAM_ALARM;
	/**
	 * At most three sounds from this pool play at once.
	 */
	private static final int STREAM_LIMIT = 3;
	private static final long DEFAULT_VIBRATOR_DURATION = 250L;

	private static final Uri SOUND_GOOD_SCAN = Uri.parse("android.resource://com.zenverix.mobile.amx/" + R.raw.goodread);
	private static final Uri SOUND_BAD_SCAN = Uri.parse("android.resource://com.zenverix.mobile.amx/" + R.raw.badscan);
	private static final Uri SOUND_ALARM = Settings.System.DEFAULT_ALARM_ALERT_URI;

	private static final long[] DEFAULT_VIBRATOR_PATTERN = new long[] { 0, DEFAULT_VIBRATOR_DURATION };
	private static final long[] VIBRATOR_PATTERN_BAD_SCAN = new long[] { 0, 125, 50, 125, 50, 125 };

	private final HashMap<Uri, SoundInfo> _soundInfoByUri = new HashMap<>();
	private final SparseArray<SoundInfo> _soundInfoBySoundId = new SparseArray<>();
	private final ILog _logger = LogManager.getLogger("SoundManager");

	private final AudioManager _audioManager;
	private final ContentResolver _resolver;
	private final SoundPool _pool;
	private final Vibrator _vibrator;

	public SoundManager(Context context)
	{
		// The application context is kept, so the manager holds no reference to the calling
		// activity.
		Context applicationContext = context.getApplicationContext();
		_resolver = applicationContext.getContentResolver();
		_audioManager = (AudioManager)applicationContext.getSystemService(Context.AUDIO_SERVICE);
		_pool = new SoundPool(STREAM_LIMIT, STREAM_TYPE, 0);
		// Without this registration, onLoadComplete never runs and pending plays never start.
		_pool.setOnLoadCompleteListener(this);
		_vibrator = new Vibrator(applicationContext);
	}

	public void playAlarm()
	{
		playSound(SOUND_ALARM);
	}

	public void playScanBeep()
	{
		playSound(SOUND_GOOD_SCAN);
	}

	public void playBadScan()
	{
		playSound(SOUND_BAD_SCAN, VIBRATOR_PATTERN_BAD_SCAN);
	}

	public void release()
	{
		_pool.release();
	}

	private void playSound(final Uri uri)
	{
		// The vibration pattern is fixed when a URI is first cached; later requests with another
		// pattern reuse the stored one.
		final SoundInfo soundInfo = getOrCreateSoundData(uri, DEFAULT_VIBRATOR_PATTERN);
		playSound(soundInfo);
	}

	private void playSound(final Uri uri, final long[] vibrationPattern)
	{
		final SoundInfo soundInfo = getOrCreateSoundData(uri, vibrationPattern);
		playSound(soundInfo);
	}

	/**
	 * The SoundInfo is cached even when loading fails, so the next play request finds it neither
	 * loading nor loaded and tries to load it again.
	 */
	private SoundInfo getOrCreateSoundData(final Uri uri, final long[] vibrationPattern)
	{
		SoundInfo soundInfo = _soundInfoByUri.get(uri);
		if (soundInfo != null)
		{
			return soundInfo;
		}

		soundInfo = new SoundInfo(uri, vibrationPattern);
		_soundInfoByUri.put(uri, soundInfo);

		if (loadSound(soundInfo))
		{
			_soundInfoBySoundId.put(soundInfo.getSoundId(), soundInfo);
		}

		return soundInfo;
	}

	/**
	 * Returns early while a load is in flight or finished, so repeated play requests never queue
	 * duplicate loads for one URI.
	 */
	private boolean loadSound(final SoundInfo soundInfo)
	{
		if (soundInfo.isLoading() || soundInfo.isLoaded())
		{
			return true;
		}

		try
		{
			final AssetFileDescriptor afd = _resolver.openAssetFileDescriptor(soundInfo.getUri(), "r");
			try
			{
				// Sounds are loaded lazily, on first use
				soundInfo.setSoundId(_pool.load(afd, 1));
				soundInfo.setLoading(true);
				// Registered under the new id right away, so onLoadComplete can find it even if
				// the callback arrives before getOrCreateSoundData stores it.
				_soundInfoBySoundId.put(soundInfo.getSoundId(), soundInfo);
			}
			finally
			{
				afd.close();
			}
			return true;
		}
		catch (IOException e)
		{
			_logger.error("error loading sound at uri:" + soundInfo.getUri(), e);
			// On an IOException the SoundInfo stays unloaded and no play is pending from this
			// attempt.
			return false;
		}
	}

	private void playSound(final SoundInfo soundInfo)
	{
		// Muting is judged only by the alarm stream's volume. A muted request with no vibrator
		// does nothing, and it is not remembered for later.
		if (isMuted())
		{
			if (isVibrateSupported())
			{
				_vibrator.vibrate(soundInfo.getVibratorPattern(), -1);
			}
		}
		else
		{
			if (soundInfo.isLoaded())
			{
				// Plays at full left and right volume, priority 1, no looping, at normal rate.
				_pool.play(soundInfo.getSoundId(), 1, 1, 1, 0, 1.0f);
			}
			else
			{
				// Set before loading, so a request made while a load is already running is served
				// by that load's completion; several such requests collapse into one play.
				soundInfo.setPlayPending(true);
				loadSound(soundInfo);
			}
		}
	}

	private boolean isMuted()
	{
		int volume = _audioManager.getStreamVolume(STREAM_TYPE);
		return volume == 0;
	}

	private boolean isVibrateSupported()
	{
		return _vibrator.hasVibrator();
	}

	@Override
	public void onLoadComplete(SoundPool soundPool, int soundId, int status)
	{
		// SoundPool reports success as status 0. On failure, loading is cleared but loaded stays
		// false, so a later play request starts a fresh load.
		final SoundInfo soundInfo = _soundInfoBySoundId.get(soundId);
		soundInfo.setLoading(false);

		if (status == 0)
		{
			soundInfo.setLoaded(true);
			if (soundInfo.isPlayPending())
			{
				soundInfo.setPlayPending(false);
				// Goes back through playSound, so muting is checked again at completion time and
				// may turn the play into a vibration.
				playSound(soundInfo);
			}
		}
	}

	/**
	 * Per-URI load state: loading while SoundPool decodes the sound, loaded after a successful
	 * load, and play-pending when a play was requested before loading finished.
	 */
	private static class SoundInfo
	{
		private final Uri _uri;
		private final long[] _vibratorPattern;
		private int _soundId;
		private boolean _isLoaded;
		private boolean _isLoading;
		private boolean _isPlayPending;

		public SoundInfo(final Uri uri, final long[] vibratorPattern)
		{
			_uri = uri;
			_vibratorPattern = vibratorPattern;
		}

		public Uri getUri()
		{
			return _uri;
		}

		public int getSoundId()
		{
			return _soundId;
		}

		public void setSoundId(int soundId)
		{
			_soundId = soundId;
		}

		public boolean isLoaded()
		{
			return _isLoaded;
		}

		public void setLoaded(boolean loaded)
		{
			_isLoaded = loaded;
		}

		public boolean isLoading()
		{
			return _isLoading;
		}

		public void setLoading(boolean loading)
		{
			_isLoading = loading;
		}

		public boolean isPlayPending()
		{
			return _isPlayPending;
		}

		public void setPlayPending(boolean playPending)
		{
			_isPlayPending = playPending;
		}

		public long[] getVibratorPattern()
		{
			return _vibratorPattern;
		}
	}
}
