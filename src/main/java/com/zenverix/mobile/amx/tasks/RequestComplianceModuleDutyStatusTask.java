/*
 * Reads the current duty status from the compliance module on a background thread and hands it, or
 * the error message, to a listener. The static shouldExecute gates both callers and doInBackground
 * on the module being enabled and installed. The module obtained for the read is released in a
 * finally block. When the gate fails, the result is null rather than an error.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.base.entities.DutyStatus;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

public class RequestComplianceModuleDutyStatusTask extends ResultTask<Void, DutyStatus>
{
  public interface IRequestListener
  {
    void onRequestDutyStatusComplete( DutyStatus dutyStatus );

    void onRequestDutyStatusError( String message );
  }

  private static final ILog _logger = LogManager.getLogger( "RequestComplianceModuleDutyStatusTask" );
  /**
   * Static, so every instance and shouldExecute use the same provider.
   */
  private static final IModuleProvider<IComplianceModule> _complianceModuleProvider =
      ModuleProvider.getComplianceModuleProvider();

  private Context _context;
  private IRequestListener _listener;


  /**
   * Lets callers skip creating the task. doInBackground checks it again, so starting the task
   * anyway is harmless.
   */
  public static boolean shouldExecute( Context context )
  {
    return RouteRules.isComplianceModuleEnabled()
            && _complianceModuleProvider.isModuleInstalled( context );
  }

  public RequestComplianceModuleDutyStatusTask( Context context, IRequestListener listener )
  {
    _context = context;
    _listener = listener;
  }

  @Override
  protected DutyStatus doInBackground()
      throws Throwable
  {
    // Remains null when shouldExecute is false, so the listener then receives
    // onRequestDutyStatusComplete(null).
    DutyStatus dutyStatus = null;

    if( shouldExecute( _context ) )
    {
        IComplianceModule complianceMdl = null;
        try
        {
          complianceMdl = _complianceModuleProvider.obtainModule( _context );

          if( complianceMdl != null )
          {
            dutyStatus = complianceMdl.getDutyStatus();
          }
          else
          {
            _logger.error("Unable to obtain the compliance module.");

            // Its message is what onRequestDutyStatusError receives via result.getError().
            throw new ComplianceException( _context.getString( R.string.error_communicating_with_xrs ) );
          }
        }
        finally
        {
          // Runs on success and on failure; it receives null if obtainModule returned null or
          // threw.
          _complianceModuleProvider.releaseModule( complianceMdl );
        }
    }

    return dutyStatus;
  }

  @Override
  protected void onComplete( AsyncResult<DutyStatus> result )
  {
    if( _listener != null )
    {
      // The two callbacks are exclusive, and a null listener drops the result.
      if( result.hasError() )
      {
        _listener.onRequestDutyStatusError( result.getError().getMessage() );
      }
      else
      {
        DutyStatus dutyStatus = result.get();
        _listener.onRequestDutyStatusComplete( dutyStatus );
      }
    }
  }
}
