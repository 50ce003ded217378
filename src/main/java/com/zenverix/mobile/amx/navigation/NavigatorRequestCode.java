/*
 * Outcome codes returned by navigation providers, each mapped to a user-facing string resource.
 */
package com.zenverix.mobile.amx.navigation;

import com.zenverix.mobile.amx.lib.R;

public enum NavigatorRequestCode {
	Success,
	FailureUnknown,
	FailureNotInstalled,
	FailureNotLicensed,
	FailureNotRunning,
	FailureNoPathAvailable,
	FailureInvalidLocation,
	FailureInvalidConnection,
	FailureTimeOut,
	FailureInvalidConfiguration,
	FailureCanceled,
	FailureInvalidWorkerId;

	/**
	 * Only success, timeout, invalid configuration, cancel and invalid worker id have their own
	 * message; every other failure, such as FailureNotInstalled, gets the generic unable-to-handle
	 * string.
	 */
	public int getLocalizedStringResource() {
		int resourceId;

		switch (this)
		{
			case Success:
				resourceId = R.string.navigation_success;
				break;

			case FailureTimeOut:
				resourceId = R.string.unable_to_handle_navigation_request_timeout;
				break;

			case FailureInvalidConfiguration:
				resourceId = R.string.unable_to_handle_navigation_invalid_config;
				break;

			case FailureCanceled:
				resourceId = R.string.navigation_request_canceled;
				break;

			case FailureInvalidWorkerId:
				resourceId = R.string.invalid_worker_id_for_navigation;
				break;

			// New enum values fall here unless they are given their own case.
			default:
				resourceId = R.string.unable_to_handle_navigation_request;
				break;
		}

		return resourceId;
	}
}
