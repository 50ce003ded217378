/*
 * Builds, but does not start, an intent addressed to the given e-mail address, and the caller
 * launches it.
 */
package com.zenverix.mobile.amx.util;

import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent that writes to privacy support from an e-mail app.
 */
public class ContactPrivacySupport
{
	public Intent createEmailIntent(String email)
	{
		// SENDTO with a mailto URI offers only e-mail apps.
		return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
	}
}
