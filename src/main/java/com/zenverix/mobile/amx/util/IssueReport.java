/*
 * Builds a send intent for an issue report. The recipient comes from configuration, the subject
 * from resources, and the body is an HTML list of labelled diagnostics (employee, route, device,
 * OS and software details, description). A zipped log file, when one is available, is attached
 * through a content URI. The log file is captured once in the constructor; getIntent builds a
 * fresh intent on each call, and createChooser wraps it in a system chooser.
 */
package com.zenverix.mobile.amx.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.SpannableStringBuilder;

import com.zenverix.mobile.amx.businesslogic.ClientIdProvider;
import com.zenverix.mobile.amx.businesslogic.ConfigurationManager;
import com.zenverix.mobile.amx.data.providers.ZenverixFileProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.ZenverixApplication;
import com.zenverix.mobile.base.businesslogic.ManifestProvider;
import com.zenverix.mobile.base.entities.Employee;
import com.zenverix.mobile.base.entities.Route;
import com.zenverix.mobile.base.logging.ZipArchiveTaskResult;
import com.zenverix.mobile.base.util.Clock;

import java.io.File;
import java.text.DateFormat;

public class IssueReport
{
    private final File _fileToAttach;
    private final String _description;
    private final String _issueType;
    private final Context _context;

    /**
     * Uses the application context and an empty description.
     */
    public IssueReport( String issueType )
    {
        this(ZenverixApplication.getInstance(), "", issueType);
    }

    public IssueReport(Context context, String description, String issueType)
    {
        _context = context;
        _description = description;
        _issueType = issueType;

        // Fetched once per report, so each getIntent call on this object attaches the same File; a
        // null result means no attachment.
        ZipArchiveTaskResult zippedFile = ZenverixApplication.getInstance().getFileLogWriter().getZippedLogsFile();
        _fileToAttach = zippedFile != null ? zippedFile._zippedFile : null;
    }

    public Intent getIntent()
    {
        // The text/html type matches the styled body from getText.
        Intent mailIntent = new Intent( Intent.ACTION_SEND ).setType( "text/html" );

        mailIntent.putExtra( Intent.EXTRA_EMAIL, getRecipients() );
        mailIntent.putExtra( Intent.EXTRA_SUBJECT, getSubject() );
        mailIntent.putExtra( Intent.EXTRA_TEXT, getText() );

        // With no attachment, both the stream extra and the read grant are left off.
        Uri attachment = getAttachment();

        if ( attachment != null )
        {
            mailIntent.putExtra( Intent.EXTRA_STREAM, attachment );
            // The receiving app needs this grant to open the content URI from ZenverixFileProvider.
            mailIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }

        return mailIntent;
    }

    public Intent createChooser()
    {
        return Intent.createChooser( getIntent(), getContext().getString( R.string.report_issue_chooser_title ) );
    }

    private String[] getRecipients()
    {
        // The second argument is passed to getValue along with the configuration key.
        return new String[]{
                ConfigurationManager.getInstance().getValue(
                        "ISSUEREPORTEMAILADDRESS",
                        "issue-reports@mail.example" )
        };
    }

    private String getSubject()
    {
        // The subject resource is a format string; the app name fills its argument.
        return getContext().getString( R.string.report_issue_subject, getContext().getString( R.string.app_name ) );
    }

    private CharSequence getText()
    {
        // Tags are appended as plain text and only turned into styling by Html.fromHtml at the
        // end.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append( "<html>" );
        builder.append( "<body>" );

        ManifestProvider manifestProvider = new ManifestProvider();
        Employee employee = manifestProvider.getEmployee();
        // The employee and route lines appear only when the manifest provides them.
        if ( employee != null )
        {
            builder.append( formatLabelAndText( R.string.report_issue_employee_user, employee.getId() + ", " + employee.getName() ) );
        }

        Route route = manifestProvider.getRoute();
        if ( route != null )
        {
            builder.append( formatLabelAndText( R.string.report_issue_route, route.getId() + ", " + route.getDescription() ) );
        }

        String internalId = ConfigurationManager.getInstance().getInternalClientId();
        builder.append( formatLabelAndText( R.string.report_issue_type_message,    _issueType) );
        // DateFormat.getInstance uses the default locale's short date and time style.
        builder.append( formatLabelAndText( R.string.report_issue_timestamp,       DateFormat.getInstance().format( Clock.currentGMT() ) ) );
        // The internal ID must not be null. An empty one falls back to the external client ID.
        builder.append( formatLabelAndText( R.string.report_issue_device_id,       internalId.isEmpty() ? ClientIdProvider.getExternalClientId() : internalId ) );
        builder.append( formatLabelAndText( R.string.report_issue_region,          ConfigurationManager.getInstance().getRegion() ) );
        builder.append( formatLabelAndText( R.string.report_issue_software_version, ConfigurationManager.getInstance().getSoftwareVersion() ) );
        // Joins the os.version property with the build's incremental value, as "version
        // (incremental)".
        builder.append( formatLabelAndText( R.string.report_issue_os_version,      System.getProperty( "os.version" ) + " (" + Build.VERSION.INCREMENTAL + ")" ) );
        builder.append( formatLabelAndText( R.string.report_issue_os_api_level,    String.valueOf( Build.VERSION.SDK_INT ) ) );
        builder.append( formatLabelAndText( R.string.report_issue_device,          Build.DEVICE ) );
        builder.append( formatLabelAndText( R.string.report_issue_model,           Build.MODEL + " (" + Build.PRODUCT + ")" ) );
        // Comes last, after all the device details.
        builder.append( formatLabelAndText( R.string.report_issue_description,    _description ) );

        builder.append( "</body>" );
        builder.append( "</html>" );

        // Legacy mode turns each <br> into a line break and each <b> into a bold span.
        return Html.fromHtml( builder.toString(), Html.FROM_HTML_MODE_LEGACY );
    }

    /**
     * Returns one raw HTML line, e.g. label "Region" and text "EU" give "<b>Region</b>: EU<br>".
     */
    private CharSequence formatLabelAndText( int resourceId, CharSequence text )
    {
        SpannableStringBuilder builder = new SpannableStringBuilder();

        builder.append( "<b>" );
        builder.append( getContext().getString( resourceId ) );
        builder.append( "</b>" );
        builder.append( ": " );

        builder.append( text );

        builder.append( "<br>" );

        return builder;
    }

    private Uri getAttachment()
    {
        // This is null when the constructor found no zipped log file.
        return _fileToAttach != null ? ZenverixFileProvider.getUriForFile( _fileToAttach ) : null;
    }

    private Context getContext()
    {
        return _context;
    }
}
