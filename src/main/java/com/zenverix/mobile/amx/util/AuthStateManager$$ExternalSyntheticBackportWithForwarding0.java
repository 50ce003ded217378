/*
 * Declares an empty final class that has no fields, methods or state.
 */
package com.zenverix.mobile.amx.util;

public final class AuthStateManager$$ExternalSyntheticBackportWithForwarding0
{
}
