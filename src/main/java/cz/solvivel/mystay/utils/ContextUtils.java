/*
 * Activity-level helpers that build version strings, launch mail and phone intents, and show
 * simple alert dialogs that report button clicks through OnDialogResponse with a caller-chosen
 * dialog id. Dialog and chooser text comes from string resources, and a failure in the mail
 * helpers shows a short app_error toast instead of throwing.
 */
package cz.solvivel.mystay.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.MailTo;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import cz.solvivel.mystay.R;
import cz.solvivel.mystay.models.DataSource;

public class ContextUtils {

    /**
     * Yields "name (build code / git hash / debug or release) " with a trailing space, e.g. "2.1
     * (build 45 / hash / release) "; any exception while reading package info or DataSource leaves
     * the fallback "?".
     */
    public static String getVersion(Context context) {
        StringBuilder result = new StringBuilder();
        String s = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = info.versionCode;
            String versionName = info.versionName;

            result.append(versionName).append(" (build ").append(versionCode).append(" / ").append(DataSource.getGitHash()).append(
                    " / ").append((DataSource.isDebug()) ? "debug" : "release");
            result.append(") ");

            s = result.toString();
        } catch (Exception ignored) {
        }
        return s;
    }

    /**
     * Same layout as getVersion but built from library values in DataSource, always labelled
     * release and with no exception handling.
     */
    public static String getLibVersion() {
        int versionCode = DataSource.getLibVersionCode();
        String versionName = DataSource.getLibVersionName();

        return versionName + " (build " + versionCode + " / " + DataSource.getLibGitHash() + " / release) ";
    }

    public static void openEmailClient(String mail, Activity activity) {
        // A null or empty address does nothing; parsing through MailTo keeps only the recipient
        // part for EXTRA_EMAIL.
        if (!TextUtils.isEmpty(mail)) {
            try {
                MailTo mt = MailTo.parse("mailto:" + mail);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                // The message/rfc822 type steers the chooser toward mail apps; any exception in
                // this block, including a failed parse, ends in the app_error toast.
                sendIntent.setType("message/rfc822");

                String sendMessage = activity.getResources().getString(R.string.send_message);
                activity.startActivity(Intent.createChooser(sendIntent, sendMessage));
            } catch (Exception ignored) {
                Toast.makeText(activity, R.string.app_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same flow as openEmailClient, with the given subject and body placed in the intent extras.
     */
    public static void openEmailClientExt(String mail, String subject, String body, Activity activity) {
        if (!TextUtils.isEmpty(mail)) {
            try {
                MailTo mt = MailTo.parse("mailto:" + mail);

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.setType("message/rfc822");

                String sendMessage = activity.getResources().getString(R.string.send_message);
                activity.startActivity(Intent.createChooser(sendIntent, sendMessage));
            } catch (Exception ignored) {
                Toast.makeText(activity, R.string.app_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openPhoneCall(String tel, Activity activity) {
        if (!TextUtils.isEmpty(tel)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + tel.trim()));

            // Without the CALL_PHONE permission, this only requests it with request code 2 and
            // returns, so the call is placed only on a later invocation once the permission is
            // held.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.CALL_PHONE}, 2);
            } else {
                activity.startActivity(callIntent);
            }
        }
    }

    /**
     * Both strings come from resource ids; the empty OK listener just lets the dialog close, and
     * no result is reported.
     */
    public static void showMsgDialog(Activity act, int resIdMsg, int resIdTitle) {
        String title = act.getResources().getString(resIdTitle);
        String message = act.getResources().getString(resIdMsg);
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * The listener is called without a null check, so it must not be null; cancelling the dialog,
     * e.g. with Back, triggers neither callback.
     */
    public static void showQueryDialog(Activity act, int resIdMessage, int resIdTitle, int resIdPositive, int resIdNegative, final int dialogId, final OnDialogResponse listener) {
        String message = act.getResources().getString(resIdMessage);
        String title = act.getResources().getString(resIdTitle);
        String ano = act.getResources().getString(resIdPositive);
        String ne = act.getResources().getString(resIdNegative);
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ano, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button reports DialogInterface.BUTTON_POSITIVE (-1)
                        // together with dialogId, so one listener can tell several dialogs apart.
                        listener.OnResponse(DialogInterface.BUTTON_POSITIVE, dialogId);
                    }
                })
                .setNegativeButton(ne, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The negative button reports 0 rather than a DialogInterface constant, so
                        // listeners compare against BUTTON_POSITIVE.
                        listener.OnResponse(0, dialogId);
                    }
                })
                .show();
    }

    /**
     * Takes literal message and title strings instead of resource ids; the listener may be null,
     * in which case OK simply closes the dialog.
     */
    public static void showMsgDialogResponse(Activity act, String message, String title, final int dialogId, final OnDialogResponse listener) {
        new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.OnResponse(DialogInterface.BUTTON_POSITIVE, dialogId);
                        }
                    }
                })
                .show();
    }

}
