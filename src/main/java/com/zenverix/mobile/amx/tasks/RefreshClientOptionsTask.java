/*
 * Refreshes the messaging client options from the home base server in the background and reports
 * the outcome to a listener. doInBackground compares the cached options with freshly requested
 * ones. It can also stop early when the client ids are missing or disagree. It records everything
 * in a Result. onComplete turns that Result into exactly one listener callback and stores it in
 * _result. setListener replays the stored result to a listener attached after the task has
 * finished.
 */
package com.zenverix.mobile.amx.tasks;

import android.os.AsyncTask;

import com.zenverix.mobile.amx.businesslogic.ClientIdProvider;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.businesslogic.HomebaseManipulator;
import com.zenverix.mobile.amx.navigation.Navigator;
import com.zenverix.mobile.amx.services.MessengerService;
import com.zenverix.mobile.base.build.IProductFamilyConfiguration;
import com.zenverix.mobile.base.entities.MessagingClientOptions;
import com.zenverix.mobile.base.logging.ILog;
import com.zenverix.mobile.base.logging.LogManager;
import com.zenverix.mobile.base.messaging.homebase.HomebaseException;

public class RefreshClientOptionsTask extends ResultTask<Void, RefreshClientOptionsTask.Result>
{
  /**
   * Set only by onComplete and read by setListener for replay; stays null until onComplete has
   * run.
   */
  private ResultTask.AsyncResult<Result> _result;
  private static final ILog _logger = LogManager.getLogger( "RefreshClientOptionsTask" );

  public interface IRefreshClientOptionsListener
  {
    void onClientOptionsRefresh( boolean isInitialConfiguration, boolean configurationHasChanged, boolean hasToReset );

    void onClientIdChanged( String newClientId );

    void onClientIsUnlicensed( Throwable serverError );
  }

  protected class Result
  {
    /**
     * Set only when the new options differ from the cached ones; otherwise it keeps the default
     * false.
     */
    private boolean _isResetRequired;

    /**
     * The defaults mean "not initial, unchanged, licensed". Every early return in doInBackground
     * reports exactly this, so the listener then receives onClientOptionsRefresh(false, false,
     * false).
     */
    Result()
    {
      _changed = false;
      _initial = false;
      _licensed = true;
      _serverError = null;
    }

    private boolean _initial;
    private boolean _changed;

    private boolean _licensed;

    private Throwable _serverError;

    private String _newClientId;

    boolean isInitialConfiguration()
    {
      return _initial;
    }

    void setIsInitialConfiguration( boolean isInitial )
    {
      _initial = isInitial;
    }

    boolean hasConfigurationChanged()
    {
      return _changed;
    }

    void setConfigurationHasChanged( boolean hasChanged )
    {
      _changed = hasChanged;
    }

    boolean isClientLicensed()
    {
      return _licensed;
    }

    void setIsClientLicensed( boolean isLicensed )
    {
      _licensed = isLicensed;
    }

    boolean isResetRequired()
    {
      return _isResetRequired;
    }

    void setIsResetRequired( boolean isResetRequired )
    {
      _isResetRequired = isResetRequired;
    }

    Throwable getServerError()
    {
      return _serverError;
    }

    void setServerError( Throwable serverError )
    {
      _serverError = serverError;
    }

    String getNewClientId()
    {
      return _newClientId;
    }

    void setNewClientId( String newClientId )
    {
      _newClientId = newClientId;
    }

    @Override
    public String toString()
    {
      return "Result [_initial=" + _initial +
             ", _changed=" + _changed +
             ", _licensed=" + _licensed +
             ", _isResetRequired=" + _isResetRequired +
             "]";
    }
  }

  public RefreshClientOptionsTask( IRefreshClientOptionsListener listener,
                                   boolean checkClientId )
  {
    _listener = listener;
    _checkClientId = checkClientId;
  }

  public RefreshClientOptionsTask( IRefreshClientOptionsListener listener )
  {
    this( listener, true );
  }


  /**
   * May be null; onComplete then still stores the result but makes no callback.
   */
  private IRefreshClientOptionsListener _listener;
  /**
   * When false, a client id mismatch is only logged and the refresh is skipped, instead of being
   * reported through onClientIdChanged.
   */
  private boolean _checkClientId;

  @Override
  protected Result doInBackground()
    throws Throwable
  {
    _logger.info( "doInBackground begin" );

    Result result = new Result();

    Navigator.invalidatePreferredNavigator();

    // Read before any server request, because it serves both as the fallback when the request
    // fails and as the baseline for change detection.
    MessagingClientOptions oldClientOptions
      = ConfigurationManager.getInstance().getMessagingClientOptions();

    if( ConfigurationManager.getInstance().isDemo() )
    {
      // get the out of here without doing anything
      // if this is a demo version
      return result;
    }

    MessengerService.stop();

    // Treated as initial when there is no cached configuration or it is invalid. In that case the
    // id comparison below is skipped and options are requested for the external id instead.
    result.setIsInitialConfiguration( (oldClientOptions == null) ||
                                      (!oldClientOptions.areValid()) );

    String externalId =
      ClientIdProvider.getExternalClientId();

    if( !result.isInitialConfiguration() )
    {
      // verify that the external client id matches the internal one
      String internalId =
        ConfigurationManager.getInstance().getInternalClientId();

      // If either id is empty, the method returns the default Result without contacting the
      // server.
      if( internalId.isEmpty()
          || externalId.isEmpty() )
      {
        _logger.warn( "unable to get client id. skipping client options refresh." );

        return result;
      }

      // On a mismatch no options are requested in either branch. With checking on, the external id
      // travels back in the Result, so onComplete calls onClientIdChanged instead of
      // onClientOptionsRefresh.
      if( !ClientIdProvider.areClientIdsEqual( externalId,
                                               internalId ) )
      {
        if( _checkClientId )
        {
          _logger.warnFormat( "external client id %s does not match internal client id %s.",
                              externalId,
                              internalId );

          result.setNewClientId( externalId );

          return result;
        }

        _logger.warnFormat( "external client id %s does not match internal client id %s, but the discrepancy is ignored.",
                            externalId,
                            internalId );

        return result;
      }
    }

    // update the configuration
    MessagingClientOptions newClientOptions = null;
    try
    {
      if( result.isInitialConfiguration() )
      {
        // try to obtain messaging client options for external id
        HomebaseManipulator manipulator =
          new HomebaseManipulator( externalId );

        newClientOptions = manipulator.requestUpdatedMessagingClientOptions();

        // Retries once with the other form of the id: a plus-one number has the prefix removed,
        // and any other number gets it prepended.
        if( !newClientOptions.areValid() )
        {
          // change the id and try again
          externalId =
            ClientIdProvider.isPlusOneNumber( externalId ) ?
              ClientIdProvider.removePlusOne( externalId ) :
              ClientIdProvider.prependPlusOne( externalId );

          manipulator = new HomebaseManipulator( externalId );

          newClientOptions = manipulator.requestUpdatedMessagingClientOptions();
        }

        // Only the id form that produced valid options is saved, whether it was the original or
        // the retried one.
        if( newClientOptions.areValid() )
        {
          ConfigurationManager.getInstance().setClientId( externalId );
        }
      }
      else
      {
        HomebaseManipulator manipulator = new HomebaseManipulator();

        newClientOptions = manipulator.requestUpdatedMessagingClientOptions();
      }
    }
    catch( HomebaseException hEx )
    {
      // ignore and use the cached client options
      newClientOptions = oldClientOptions;

      // The error is recorded even when the cached options are still valid. It reaches the
      // listener only through onClientIsUnlicensed, which happens when no valid options remain.
      result.setServerError( hEx );
    }


    IProductFamilyConfiguration config =
      ConfigurationManager.getInstance().getProductFamily().getConfiguration();

    // Null or invalid options mark the client unlicensed. For example, an initial configuration
    // whose request throws falls back to a null or invalid cache and lands here.
    if( (newClientOptions != null) &&
        (newClientOptions.areValid()) )
    {
      if( !newClientOptions.equals( oldClientOptions ) )
      {
        result.setConfigurationHasChanged( true );
        //Force reset if multi customer has not been set previously or if they are associated with a different customer
        result.setIsResetRequired( !config.isMultiCustomer()
                                   || oldClientOptions == null
                                   || newClientOptions.getCustomerPkey() != oldClientOptions.getCustomerPkey() );
      }
    }
    else
    {
      result.setIsClientLicensed( false );
    }

    _logger.debugFormat( "doInBackground %s", result );

    return result;

  }

  @Override
  protected void onComplete( AsyncResult<Result> result )
  {
    _logger.infoFormat( "RefreshClientOptionsTask completed with result %s",
                        result );

    _result = result;

    if( _listener != null )
    {
      Result taskResult = result.get();
      
      // The callbacks are checked in priority order: unlicensed first, then a changed client id,
      // and otherwise a normal refresh report.
      if( !taskResult.isClientLicensed() )
      {
        _listener.onClientIsUnlicensed( taskResult.getServerError() );
      }
      else
      {
        if( taskResult.getNewClientId() != null )
        {
          _listener.onClientIdChanged( taskResult.getNewClientId() );
        }
        else
        {
          _listener.onClientOptionsRefresh( taskResult.isInitialConfiguration(),
                                            taskResult.hasConfigurationChanged(),
                                            taskResult.isResetRequired() );
        }
      }
    }
  }

  public void setListener( IRefreshClientOptionsListener listener )
  {
    _listener = listener;

    // A listener set after completion gets the stored result at once by re-running onComplete,
    // which also logs again and reassigns _result.
    if( (getStatus() == AsyncTask.Status.FINISHED)
        && (_listener != null) )
    {
      onComplete( _result );
    }
  }
}
