/*
 * Builds the app's AlertDialogs: each static method returns a created dialog, and the caller shows
 * it. Handlers that finish a screen, start a screen or read preferences cast the Context to
 * Activity, so those paths need an Activity context. Closing or leaving a screen is paired with a
 * fade-in/fade-out transition. uploadDialog passes confirmed feedback to UploadAsyncTask, which
 * does the network work.
 */
package ixmeria.museum.belmerix.net.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import ixmeria.museum.belmerix.net.cn.ui.CameraActivity;
import ixmeria.museum.belmerix.net.cn.ui.FeedbackActivity;
import ixmeria.museum.belmerix.net.cn.ui.HelpActivity;
import ixmeria.museum.belmerix.net.cn.ui.ListExhibitActivity;
import ixmeria.museum.belmerix.net.cn.ui.ListPanoramaRoomActivity;
import ixmeria.museum.belmerix.net.cn.ui.MainActivity;
import ixmeria.museum.belmerix.net.cn.ui.SurveyActivity;

/**
 * dialog collection
 */
public class MyDialog {

    /**
     * class APP:dialog need get the gift<br>
     *
     * @param cxt      context.
     * @param str      display in dialog.
     * @param weChatOn 0=regular gift , otherwise treasure gift
     * @return Dialog
     */
    public static AlertDialog dialogGift(final Context cxt, String str, final int weChatOn) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(cxt);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
        // With cancelable true, Back closes the dialog without either button. In that case no flag
        // is saved and the Activity stays open.
        dialog.setCancelable(true);
        dialog.setMessage(str);
        // The cast runs when the dialog is built, not on click, so cxt must be an Activity even if
        // no button is pressed. getPreferences gives that Activity's own preferences file, which
        // is where the gift flags are stored.
        final SharedPreferences sp = ((Activity) cxt).getPreferences(Context.MODE_PRIVATE);
        dialog.setPositiveButton(cxt.getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // weChatOn 0 records the regular gift as "gotGift". Any other value, e.g.
                        // 1, records "gotTreasureGift". commit writes synchronously before the
                        // Activity is finished.
                        if (weChatOn == 0) {
                            sp.edit().putBoolean("gotGift", true).commit();
                        } else {
                            sp.edit().putBoolean("gotTreasureGift", true).commit();
                        }
                        ((Activity) cxt).finish();
                        ((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
        // Cancel also closes the screen, but leaves both gift flags untouched.
        dialog.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) cxt).finish();
                        ((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
        return dialog.create();
    }

    /**
     * class AMAP:can choose what to do
     *
     * @param cxt
     * @param onsite show what kind of menu -&gt;true=in-site,false=out-site
     * @return dialog
     */
    public static Dialog moreDialog(final Context cxt, final String onsite) {
        // Any onsite value other than exactly "true", including "false" or "TRUE", picks the
        // out-site list. onsite must not be null, since equals is called on it.
        int x = R.array.select_dialog_items_2;
        if (onsite.equals("true")) {
            x = R.array.select_dialog_items_1;
        }
        // This is a list dialog with no buttons. Picking an item closes it and runs the handler
        // below.
        return new AlertDialog.Builder(cxt)
                .setItems(x, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int position) {
                        Intent intent = null;
                        // Both item arrays go through the same switch, so the order of items in
                        // each array must match these cases. A position outside 0 to 6 leaves
                        // intent null and starts nothing.
                        switch (position) {
                            case 0:
                                intent = new Intent(cxt, FeedbackActivity.class);
                                break;
                            case 1:
                                intent = new Intent(cxt, ListExhibitActivity.class);
                                // ListExhibitActivity is the only target given an int extra,
                                // sign=1. Cases 4 to 6 pass the string id "0" instead.
                                intent.putExtra("sign", 1);
                                break;
                            case 2:
                                intent = new Intent(cxt, SurveyActivity.class);
                                break;
                            case 3:
                                intent = new Intent(cxt, ListPanoramaRoomActivity.class);
                                break;
                            case 4:
                                intent = new Intent(cxt, CameraActivity.class);
                                intent.putExtra("id", "0");
                                break;
                            case 5:
                                intent = new Intent(cxt, HelpActivity.class);
                                intent.putExtra("id", "0");
                                break;
                            case 6:
                                intent = new Intent(cxt, MainActivity.class);
                                intent.putExtra("id", "0");
                                break;
                            default:
                                break;
                        }
                        // The transition is applied right after startActivity, so it animates into
                        // the new screen. The current screen is not finished and stays on the back
                        // stack.
                        if (intent != null) {
                            cxt.startActivity(intent);
                            ((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }).create();
    }

    /**
     * dialog exit:conform and cancel
     *
     * @param cxt
     * @param str Display information
     * @return AlertDialog
     */
    public static Dialog dialogExit(final Context cxt, int str) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(cxt);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
        // str is a string resource id, not text, and is resolved here through getResources.
        dialog.setMessage(cxt.getResources().getString(str));
        dialog.setPositiveButton(cxt.getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    // Confirm finishes the calling Activity. Cancel's empty handler only lets the
                    // dialog dismiss itself, which AlertDialog does for any button.
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        ((Activity) cxt).finish();
                        ((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    }
                });
        dialog.setNegativeButton(cxt.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        return dialog.create();
    }

    /**
     * dialog upload information: sure and cancel
     *
     * @param cxt      context
     * @param db       数据库
     * @param message  feedback to upload
     * @return Dialog
     */
    public static Dialog uploadDialog(final Context cxt, final SQLiteDatabase db,
                                      final int placeid, final String message, final String created, final SharedPreferences pre) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(cxt);

        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
        // An empty message swaps the prompt for a no-content notice, turns Sure into a no-op and
        // drops the Cancel button, so the user can only dismiss it.
        if (message.equals(""))
            dialog.setMessage(cxt.getResources().getString(R.string.dialog_infomation_not_str));
        else
            dialog.setMessage(cxt.getResources().getString(R.string.dialog_upload_info));
        dialog.setPositiveButton(cxt.getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!message.equals("")) {
                            // pre must hold the "server" and "token" keys, which UploadAsyncTask
                            // reads in its constructor. The task shows its own progress dialog and
                            // saves the feedback locally when the server reply is not "0".
                            UploadAsyncTask uploadAsync = new UploadAsyncTask(cxt, db, placeid, message, created, pre);
                            uploadAsync.execute();
                        }
                    }
                });
        if (!message.equals(""))
            dialog.setNegativeButton(cxt.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
        return dialog.create();
    }

    /**
     * simple dialog with one button
     *
     * @param info  提示信息
     * @return dialog
     */
    public static AlertDialog dialogSimple(final Context cxt, String info, final boolean pressBack, boolean cancelable,
                                           final Class<?> classIntent) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(cxt);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(cxt.getResources().getString(R.string.dialog_prompt));
        // cancelable decides whether Back can close the dialog without pressing Sure.
        dialog.setCancelable(cancelable);
        dialog.setMessage(info);
        // The single button sits in the negative slot but is labelled Sure. With pressBack false
        // it only closes the dialog. With pressBack true it first opens classIntent when that is
        // non-null, then finishes the current Activity.
        dialog.setNegativeButton(cxt.getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pressBack) {
                            if (classIntent != null) {
                                Intent intent = new Intent();
                                // This is an explicit intent, so classIntent must be an Activity
                                // class declared in the app manifest.
                                intent.setClass(cxt, classIntent);
                                cxt.startActivity(intent);
                            }
                            ((Activity) cxt).finish();
                            ((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });
        return dialog.create();
    }

    /**
     * simple dialog with one button
     *
     * @param info  提示信息
     * @param title title
     * @return dialog
     */
    public static AlertDialog dialogSimple(final Context cxt, String title,
                                           String info, final boolean pressBack,
                                           boolean cancelable, final Class<?> classIntent) {
        // Same as the overload above, except the title is the given text rather than the
        // dialog_prompt resource.
        AlertDialog.Builder dialog = new AlertDialog.Builder(cxt);
        dialog.setIcon(android.R.drawable.ic_dialog_info);
        dialog.setTitle(title);
        dialog.setCancelable(cancelable);
        dialog.setMessage(info);
        dialog.setNegativeButton(cxt.getResources().getString(R.string.sure),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (pressBack) {
                            if (classIntent != null) {
                                Intent intent = new Intent();
                                intent.setClass(cxt, classIntent);
                                cxt.startActivity(intent);
                            }
                            ((Activity) cxt).finish();
                            ((Activity) cxt).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                });
        return dialog.create();
    }
}
