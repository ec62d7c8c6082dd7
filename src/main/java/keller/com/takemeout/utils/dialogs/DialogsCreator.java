/*
 * Shows dialogs. showShareDialogOrToast shows either an info toast or a dialog with a Facebook
 * share button for the event's link, depending on a stored preference that the dialog itself can
 * switch off. showConfirmationDialog shows a yes/no alert and reports the choice, with the
 * caller's dialog ID, to a ConfirmationDialogHolder.
 */
package keller.com.takemeout.utils.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareButton;

import keller.com.takemeout.PreferencesManager;
import keller.com.takemeout.R;
import keller.com.takemeout.model.Event;

/**
 * Dialogs creator
 */
public class DialogsCreator {

    public static void showShareDialogOrToast(final Context context, Event event) {
        // The show_share_dialog preference defaults to true, so the share dialog appears until the
        // user ticks the checkbox; once the preference is false, only the toast is shown.
        boolean displayToast = !PreferencesManager.readBooleanPreference(context, "show_share_dialog", true);
        if (displayToast) {
            Toasts.showInfoToast(context, context.getString(R.string.popup_attending_event));
        } else {
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

            // An event with an empty URL shares the app link instead; getURL must not return null
            // here.
            if (event.getURL().equals("")) {
                builder.setContentUrl(Uri.parse(context.getString(R.string.app_link)));
            } else {
                builder.setContentUrl(Uri.parse(event.getURL()));
            }
            final ShareLinkContent shareContent = builder.build();

            final Dialog dialog = new Dialog(context);
            dialog.setTitle(R.string.button_imin_already);
            dialog.setContentView(R.layout.dialog_share);
            // These view IDs must exist in the dialog_share layout, or findViewById returns null
            // and the calls below fail.
            final CheckBox showNoMore = (CheckBox ) dialog.findViewById(R.id.checkbox_show_no_more);

            final ShareButton shareButton = (ShareButton) dialog.findViewById(R.id.share_button);
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            shareButton.setShareContent(shareContent);

            // The checkbox is read when the dialog is dismissed, so it takes effect however the
            // dialog closes, whether by the share button, back or a touch outside.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (showNoMore.isChecked()) {
                        PreferencesManager.writeBooleanPreference(context, "show_share_dialog", false);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Shows a confirmation dialog
     *
     * @param context The context to show the dialog with
     * @param holder The holder for receiving the answer
     * @param dialogId The id of this dialog
     * @param title The text for the title
     * @param secondaryText The secondary text
     */
    public static void showConfirmationDialog(Context context, final ConfirmationDialogHolder holder,
                                              final int dialogId, String title, String secondaryText) {
        // Both buttons pass dialogId back, so one holder can run several confirmation dialogs and
        // tell their answers apart. Closing the dialog with back or a touch outside calls neither
        // holder method.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(secondaryText)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        holder.positiveButtonClicked(dialogId);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        holder.negativeButtonClicked(dialogId);
                    }
                })
                .setIcon(android.R.drawable.ic_menu_help)
                .show();
    }
}
