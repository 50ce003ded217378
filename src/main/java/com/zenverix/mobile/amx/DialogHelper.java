/*
 * Builds and shows AppCompat alert dialogs of four kinds: message boxes with one OK button,
 * confirmation dialogs with positive and negative buttons, confirmations whose Spanned message has
 * tappable links, and a confirmation whose body is a WebView loading a URL. Shorter overloads pass
 * through to the fullest variant, supplying a null title, yes/no string resources, cancelable
 * true, or a message looked up from a resource ID through the context. Every button or cancel
 * handler first dismisses the dialog and then, if a listener was given, reports a DialogResult to
 * it.
 */
package com.zenverix.mobile.amx;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenverix.mobile.amx.lib.R;

public class DialogHelper {
    public static void showMessageBox(Context context, int messageResId) {
        showMessageBox(context, context.getString(messageResId));
    }

    public static void showMessageBox(Context context, String message) {
        showMessageBox(context, message, null);
    }

    /**
     * Passing a null title to the builder leaves the dialog without a title row; the shown dialog
     * is returned so the caller can dismiss it from code.
     */
    public static AlertDialog showMessageBox(Context context, String message, final IDialogResultListener dialogListener) {
        return showMessageBox(context, null, message, dialogListener);
    }

    /**
     * setCancelable(false) stops the back key and outside touches from closing the box, so OK is
     * the only way out and the listener only ever receives Positive.
     */
    public static AlertDialog showMessageBox(Context context, String title, String message, final IDialogResultListener dialogListener) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dlg, whichButton) -> {
                    // The dialog is dismissed before the callback runs, so a listener that opens
                    // another dialog does not stack it over this one.
                    dlg.dismiss();
                    if (dialogListener != null)
                        dialogListener.onDialogResult(DialogResult.Positive);

                })
                .show();
    }

    public static AlertDialog showMessageBox(Context context, Spanned message, final IDialogResultListener dialogListener) {
        return showMessageBox(context, null, message, dialogListener);
    }

    /**
     * Same as the String variant, but no movement method is set on the message view, so any links
     * in the Spanned text show up but cannot be tapped.
     */
    public static AlertDialog showMessageBox(Context context, String title, Spanned message, final IDialogResultListener dialogListener) {
        return new AlertDialog.Builder(context)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dlg, whichButton) -> {
                    dlg.dismiss();
                    if (dialogListener != null)
                        dialogListener.onDialogResult(DialogResult.Positive);
                })
                .show();
    }

    /**
     * Defaults to a cancelable dialog with the library's yes and no strings as button labels.
     */
    public static AlertDialog showConfirmationDialog(Context context, int messageResId, final IDialogResultListener dialogListener) {
        return showConfirmationDialog(context, messageResId, true, R.string.yes, R.string.no, dialogListener);
    }

    public static AlertDialog showConfirmationDialog(Context context, String message, final IDialogResultListener dialogListener) {
        return showConfirmationDialog(context, message, true, R.string.yes, R.string.no, dialogListener);
    }

    public static AlertDialog showConfirmationDialog(Context context, int messageResId, boolean cancelable, int positiveTextResId, int negativeTextResId, final IDialogResultListener dialogListener) {
        return showConfirmationDialog(context, context.getString(messageResId), cancelable, positiveTextResId, negativeTextResId, dialogListener);
    }

    /**
     * A single click listener serves both buttons, and cancelling through the back key or an
     * outside touch goes to a separate cancel listener, so the caller gets exactly one of
     * Positive, Negative or Canceled.
     */
    public static AlertDialog showConfirmationDialog(Context context, String message, boolean cancelable, int positiveTextResId, int negativeTextResId, final IDialogResultListener dialogListener) {

        // Any button other than BUTTON_POSITIVE maps to Negative; for example, tapping the no
        // button passes BUTTON_NEGATIVE and reports Negative.
        DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            dialogInterface.dismiss();
            if (dialogListener != null)
                dialogListener.onDialogResult(which == DialogInterface.BUTTON_POSITIVE ? DialogResult.Positive : DialogResult.Negative);
        };

        DialogInterface.OnCancelListener cancelListener = dialog -> {
            dialog.dismiss();
            if (dialogListener != null)
                dialogListener.onDialogResult(DialogResult.Canceled);
        };

        return new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .setMessage(message)
                .setPositiveButton(positiveTextResId, listener)
                .setNegativeButton(negativeTextResId, listener)
                .setOnCancelListener(cancelListener)
                .show();
    }

    public static void showHtmlConfirmationDialog(Context context, Spanned message, boolean cancelable, int positiveResId, int negativeResId, final IDialogResultListener listener) {
        showHtmlConfirmationDialog(context, null, message, cancelable, positiveResId, negativeResId, listener);
    }

    /**
     * Returns nothing, and builds with create() and then show() because the message view it
     * adjusts only exists once the dialog is showing.
     */
    public static void showHtmlConfirmationDialog(Context context, String title, Spanned message, boolean cancelable, int positiveResId, int negativeResId, final IDialogResultListener listener) {
        DialogInterface.OnClickListener adapter = (dialog, which) -> {
            dialog.dismiss();
            if (listener != null)
                listener.onDialogResult(which == DialogInterface.BUTTON_POSITIVE ? DialogResult.Positive : DialogResult.Negative);
        };

        DialogInterface.OnCancelListener cancelListener = dialog -> {
            dialog.dismiss();
            if (listener != null)
                listener.onDialogResult(DialogResult.Canceled);
        };

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(cancelable)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveResId, adapter)
                .setNegativeButton(negativeResId, adapter)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();

        // The message TextView is looked up after show() because the dialog installs its content
        // view then. The null check covers themes whose layout has no view with this ID.
        TextView messageView = dialog.findViewById(android.R.id.message);
        if(messageView != null) {
            // LinkMovementMethod makes URL spans in the message respond to taps instead of staying
            // plain styled text.
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public static AlertDialog showWebViewConfirmationDialog(Context context, String url, boolean cancelable, int titleResId, int positiveResId, int negativeResId, final IDialogResultListener listener) {
        DialogInterface.OnClickListener adapter = (dialog, which) -> {
            dialog.dismiss();
            if (listener != null)
                listener.onDialogResult(which == DialogInterface.BUTTON_POSITIVE ? DialogResult.Positive : DialogResult.Negative);
        };

        DialogInterface.OnCancelListener cancelListener = dialog -> {
            dialog.dismiss();
            if (listener != null)
                listener.onDialogResult(DialogResult.Canceled);
        };

        // The view is inflated with no parent because the dialog attaches it through setView, and
        // the layout must contain a WebView with the web_view ID.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.activity_privacy_notice, null);
        WebView webView = dialogView.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView rather than handing the
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
        return new AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setView(dialogView)
                .setCancelable(cancelable)
                .setPositiveButton(positiveResId, adapter)
                .setNegativeButton(negativeResId, adapter)
                .setOnCancelListener(cancelListener)
                .show();
    }

    /**
     * Called once per dialog, after dismissal, with the button or cancel outcome.
     */
    public interface IDialogResultListener {
        void onDialogResult(DialogResult result);
    }

    public enum DialogResult {
        Positive,
        Negative,
        Neutral,
        /**
         * Reported when the dialog is cancelled rather than closed by one of its buttons.
         */
        Canceled
    }
}
