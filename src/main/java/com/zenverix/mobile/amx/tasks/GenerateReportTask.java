/*
 * Builds an HTML report for one stop. It loads StopReportData through ManifestProvider, serializes
 * it to XML in memory, and then applies the chosen print template as an XSLT stylesheet using
 * javax.xml.transform. The HTML or any Throwable is stored in fields during doInBackground and
 * handed to the listener in onPostExecute.
 */
package com.zenverix.mobile.amx.tasks;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.zenverix.mobile.amx.ProgressDialogFragment;
import com.zenverix.mobile.amx.businesslogic.ManifestProvider;
import com.zenverix.mobile.amx.lib.R;
import com.zenverix.mobile.base.entities.PrintTemplate;
import com.zenverix.mobile.base.entities.StopIdentity;
import com.zenverix.mobile.base.entities.StopReportData;
import com.zenverix.mobile.base.messaging.generated.io.serializers.StopReportDataSerializer;
import com.zenverix.mobile.base.messaging.io.XMLEntityWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class GenerateReportTask extends ProgressDialogFragment.ProgressTask<Void, Void, Void> {

    /**
     * Element name under which the stop data is written into the XML fed to the stylesheet.
     */
    private static final String STOP_REPORT_DATA_TAG = "StopReportData";

    public interface IGenerateReportListener {
        void onReportCreated(String reportString);
        void onReportError(String error);
    }

    private final IGenerateReportListener _listener;
    private final StopIdentity _stopIdentity;
    private final PrintTemplate _template;
    /**
     * Stays null unless the transform finishes.
     */
    private String _html;
    private Throwable _error;

    public GenerateReportTask(FragmentActivity context, IGenerateReportListener listener, StopIdentity stopIdentity, PrintTemplate template) {
        // The dialog text includes the template's name.
        super(context, context.getString(R.string.generating_report, template.getName()));

        _listener = listener;
        _stopIdentity = stopIdentity;
        _template = template;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            ManifestProvider localManifestProvider  = new ManifestProvider();

            // Got a reference to StopReportData. Serialize it to XML
            ByteArrayOutputStream xmlOutput = new ByteArrayOutputStream();
            try {
                StopReportData stopReportData = localManifestProvider.getReportDataForStop(_stopIdentity);

                XMLEntityWriter writer = new XMLEntityWriter(xmlOutput);
                writer.write(null, STOP_REPORT_DATA_TAG, StopReportDataSerializer.class, stopReportData);
                writer.close();

            } finally {
                // Closing a ByteArrayOutputStream has no effect on its contents, so toByteArray
                // below still returns everything written.
                xmlOutput.close();
            }

            // Apply the XSLT to the serialized XML
            StreamSource xmlSource = new StreamSource(new ByteArrayInputStream(xmlOutput.toByteArray()));
            StreamSource xsltSource = new StreamSource(localManifestProvider.openPrintTemplate(_template));
            StringWriter htmlWriter = new StringWriter();
            StreamResult result = new StreamResult(htmlWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            // Compiles the stylesheet. A malformed template throws here, and the outer catch
            // stores the error like any other failure.
            Transformer transformer = factory.newTransformer(xsltSource);
            transformer.transform(xmlSource, result);

            _html = htmlWriter.toString();

        } catch (Throwable error) {
            _error = error;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (_error == null) {
            _listener.onReportCreated(_html);
        } else {
            String errorMessage;
            // Falls back from the localized message to the raw message and then to the exception's
            // simple class name, for example "NullPointerException".
            if (!TextUtils.isEmpty(_error.getLocalizedMessage()))
                errorMessage = _error.getLocalizedMessage();
            else
                errorMessage = TextUtils.isEmpty(_error.getMessage()) ? _error.getClass().getSimpleName() : _error.getMessage();
            _listener.onReportError(errorMessage);
        }
    }
}
