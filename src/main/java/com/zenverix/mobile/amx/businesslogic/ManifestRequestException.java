/*
 * Carries an ErrorCode from a manifest request, together with a user-facing message fixed at
 * construction. The message is either the server's text alone, or a localized description of the
 * code looked up through a string resource. That description may be followed by the server text
 * wrapped in the server_message format string. getMessage and getLocalizedMessage both return that
 * one string.
 */
package com.zenverix.mobile.amx.businesslogic;

import android.content.Context;

import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.util.TextAliasHelper;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.messaging.entities.ErrorCode;
import com.zenverix.mobile.base.messaging.entities.ErrorMessage;

public class ManifestRequestException extends Exception
{
    private static final long serialVersionUID = 1117590642355427032L;

    private final String _message;
    private final ErrorCode _code;

    public ManifestRequestException(ErrorCode code)
    {
        this(code, null);
    }

    /**
     * Needs the ZenverixApplication instance and TextAliasHelper to be available, since the
     * message is resolved here rather than when it is read.
     */
    public ManifestRequestException(ErrorCode code, String serverMessage)
    {
        _code = code;

        // For the two processing exception codes, a non-null server message is used alone in place
        // of the code's description. Any other code with server text, for example
        // NoRouteForCredentials with "x", gives the description, a space, then server_message
        // formatted with "x".
        if( ((ErrorCode.ClientExceptionWhileProcessingRequest == code ||
              ErrorCode.ServerExceptionWhileProcessingRequest == code) &&
              serverMessage != null) )
        {
            _message = serverMessage;
        }
        else if(serverMessage != null)
        {
            _message = getErrorDescription(ZenverixApplication.getInstance(), code) + " " +
                       ZenverixApplication.getInstance().getString(R.string.server_message, serverMessage);
        }
        else
        {
            _message = getErrorDescription(ZenverixApplication.getInstance(), code);
        }
    }

    public ManifestRequestException(final ErrorMessage errorMessage)
    {
        this(errorMessage.getCode(), errorMessage.getMessage());
    }

    public ErrorCode getCode()
    {
        return _code;
    }

    /**
     * The message is kept in a field rather than passed to Exception, so both message getters are
     * overridden to return it.
     */
    @Override
    public String getLocalizedMessage()
    {
        return _message;
    }

    @Override
    public String getMessage()
    {
        return _message;
    }

    @Override
    public String toString()
    {
        return "ManifestRequestException [_message=" + _message + ",_code=" + _code + "]";
    }

    /**
     * Resolves the code's resource id through TextAliasHelper to get the displayed text.
     */
    private static String getErrorDescription(Context  context, ErrorCode errorCode)
    {
        return TextAliasHelper.getInstance().getString(getResourceId(errorCode));
    }

    /**
     * Maps each known code to its string resource id.
     */
    private static int getResourceId(ErrorCode errorCode)
    {
        switch (errorCode)
        {
        case Invalid:
            return R.string.error_invalid;
        case SoftwareVersionMismatch:
            return R.string.error_software_version_mismatch;
        case UnsupportedMessage:
            return R.string.error_unsupported_message;
        case ServerExceptionWhileProcessingRequest:
            return R.string.error_server_exception;
        case NoRouteForCredentials:
            return R.string.error_no_route_for_credentials;
        case NoRouteForMessage:
            return R.string.error_no_route_for_message;
        case InvalidLogonCredentials:
            return R.string.error_invalid_credentials;
        case RouteAlreadyLoaded:
            return R.string.error_route_already_loaded;
        case MalformedRoute:
            return R.string.error_malformed_route;
        case ClientExceptionWhileProcessingRequest:
            return R.string.error_client_exception;
        case ClientMemoryExceptionWhileProcessingRequest:
            return R.string.error_client_memory_exception;
        case DeviceAlreadyLoaded:
            return R.string.error_device_already_loaded;
        case RouteAlreadyStarted:
            return R.string.error_route_already_started;
        case DriverInUse:
            return R.string.error_driver_in_use;
        case EquipmentInUse:
            return R.string.error_equipment_in_use;
        case IncorrectRouteState:
            return R.string.error_incorrect_route_state;
        case SharedStopMismatch:
            return R.string.error_shared_stop_mismatch;
        case SharedGroupMismatch:
            return R.string.error_shared_group_mismatch;
        case StopTransferFailureInvalidRouteId:
            return R.string.stop_transfer_failure_invalid_id;
        case EquipmentNotFound:
            return R.string.error_equipment_not_found;
        case StopTransferFailureUnknown:
            return R.string.stop_transfer_failure_unknown;
        case CurrentRouteNotVisibleToDevice:
            return R.string.current_route_not_visible_error;
        case IncorrectCustomer:
            return R.string.incorrect_customer_error;
        case NoLocationAvailable:
            return R.string.no_location_error;

        // Any code without a case here falls back to the generic invalid message.
        default:
            return R.string.error_invalid;
        }
    }
}
