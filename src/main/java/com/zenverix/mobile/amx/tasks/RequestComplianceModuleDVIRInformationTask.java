/*
 * Fetches the equipment list from the compliance module on a background thread and passes either
 * the list or the error message to a listener. The module is obtained and then released in a
 * finally block, so it is released even when the list request throws. A disabled or missing module
 * yields an empty list rather than an error.
 */
package com.zenverix.mobile.amx.tasks;

import android.content.Context;

import com.zenverix.mobile.amx.businesslogic.RouteRules;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.amx.module.ModuleProvider;
import com.zenverix.mobile.base.entities.EquipmentIdentity;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.modules.IModuleProvider;
import com.zenverix.mobile.base.modules.compliance.ComplianceException;
import com.zenverix.mobile.base.modules.compliance.IComplianceModule;

import java.util.ArrayList;
import java.util.List;

public class RequestComplianceModuleDVIRInformationTask extends ResultTask<String, List<EquipmentIdentity>>
{
  public interface IRequestListener
  {
    void onRequestComplianceModuleDVIRInformationComplete( List<EquipmentIdentity> equipmentList );
    void onRequestComplianceModuleDVIRInformationError( String message );
  }

  private final IModuleProvider<IComplianceModule> _complianceModuleProvider;
  private final ILog _logger = LogManager.getLogger( "RequestComplianceModuleDVIRInformationTask" );

  private final Context _context;
  private final IRequestListener _listener;

  public RequestComplianceModuleDVIRInformationTask( Context context, IRequestListener listener )
  {
    _complianceModuleProvider = ModuleProvider.getComplianceModuleProvider();
    _context = context;
    _listener = listener;
  }

  @Override
  protected List<EquipmentIdentity> doInBackground() throws Throwable
  {
    _logger.debug( "doInBackground" );

    // Starts as an empty list, so the disabled path returns an empty list, never null.
    List<EquipmentIdentity> dvirInformation = new ArrayList<>();

    if ( RouteRules.isComplianceModuleEnabled()
        && _complianceModuleProvider.isModuleInstalled( _context ) )
    {
      IComplianceModule complianceModule = null;

      try
      {
        complianceModule = _complianceModuleProvider.obtainModule( _context );

        if ( complianceModule != null )
        {
          dvirInformation = complianceModule.getEquipmentList();
        }
        else
        {
          _logger.error("Unable to obtain the compliance module.");

          // The message of this exception is what the listener's error callback receives through
          // result.getError().
          throw new ComplianceException( _context.getString( R.string.error_communicating_with_xrs ) );
        }
      }
      finally
      {
        // Receives null when obtainModule returned null or threw before assigning.
        _complianceModuleProvider.releaseModule( complianceModule );
      }
    }
    else
    {
      _logger.warn( "Compliance module isn't enabled or installed. Empty equipment list is returned." );
    }

    return dvirInformation;
  }

  @Override
  protected void onComplete( AsyncResult<List<EquipmentIdentity>> result )
  {
    if( _listener != null )
    {
      // Error and success are exclusive. Without a listener the outcome is dropped.
      if( result.hasError() )
      {
        _listener.onRequestComplianceModuleDVIRInformationError( result.getError().getMessage() );
      }
      else
      {
        _listener.onRequestComplianceModuleDVIRInformationComplete( result.get() );
      }
    }
  }
}
