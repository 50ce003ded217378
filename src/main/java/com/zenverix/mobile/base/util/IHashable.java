/*
 * Implemented by types that produce a PlatformIndependentHash, which may throw encoding or
 * algorithm-lookup exceptions.
 */
package com.zenverix.mobile.base.util;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

public interface IHashable
{
	public PlatformIndependentHash getHash() throws UnsupportedEncodingException, NoSuchAlgorithmException;
}
