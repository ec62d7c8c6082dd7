/*
 * Receives the answer to a yes/no dialog, together with its dialog ID.
 */
package keller.com.takemeout.utils.dialogs;

public interface ConfirmationDialogHolder {

    void positiveButtonClicked(int id);

    void negativeButtonClicked(int id);
}
