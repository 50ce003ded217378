package com.zenverix.mobile.amx.util;

import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;

import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/* Manages storage of the current {@link net.openid.appauth.AuthState} through the ConfigurationManager */
@SuppressWarnings("SpellCheckingInspection")
public final class AuthStateManager
{
	/**
	 * Lazily loaded cache of the persisted state; null until the first getCurrent().
	 */
	private final AtomicReference<AuthState> _currentAuthState = new AtomicReference<>();

	private static class Singleton
	{
		static final AuthStateManager INSTANCE = new AuthStateManager();
	}

	public static AuthStateManager getInstance()
	{
		return AuthStateManager.Singleton.INSTANCE;
	}

	private AuthStateManager()
	{ }

	/**
	 * Retrieves the current authorization state.
	 *
	 * @return AuthState
	 */
	public AuthState getCurrent()
	{
		if (_currentAuthState.get() != null)
		{
			return _currentAuthState.get();
		}

		AuthState state = readState();
		// If another thread stored a state first, that instance wins, so every caller shares one
		// object.
		if (_currentAuthState.compareAndSet(null, state))
		{
			return state;
		}
		else
		{
			return _currentAuthState.get();
		}
	}

	public void replace(AuthState state)
	{
		// Written before caching, so if the write throws, the cache keeps the previous state.
		writeState(state);
		_currentAuthState.set(state);
	}

	/**
	 * Updates the authorization state after a authorization request is complete.
	 *
	 * @param response authorization response
	 * @param exception authorization exception
	 */
	public void updateAfterAuthorization(
			AuthorizationResponse response,
			AuthorizationException exception)
	{
		// Mutates the shared cached instance in place, then persists it.
		AuthState current = getCurrent();
		current.update(response, exception);
		replace(current);
	}

	/**
	 * Updates the authorization state after a token response is received.
	 *
	 * @param response token response
	 * @param exception authorization exception
	 */
	public void updateAfterTokenResponse(
			TokenResponse response,
			AuthorizationException exception)
	{
		AuthState current = getCurrent();
		current.update(response, exception);
		replace(current);
	}

	public void clearAuthorization()
	{
		AuthState current = getCurrent();
		// Keeps only the service configuration; tokens and other authorization data are dropped.
		replace(new AuthState(current.getAuthorizationServiceConfiguration()));
	}

	private AuthState readState()
	{
		String stateJsonStr = ConfigurationManager.getInstance().getAuthState();
		// Missing or unparsable JSON yields an empty state rather than an error.
		if (stateJsonStr == null)
		{
			return new AuthState();
		}
		else
		{
			try
			{
				return AuthState.jsonDeserialize(stateJsonStr);
			}
			catch (JSONException jsonException)
			{
				return new AuthState();
			}
		}
	}

	private void writeState(AuthState state)
	{
		ConfigurationManager.getInstance().setAuthState(state.jsonSerializeString());
	}
}
