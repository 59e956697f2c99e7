/*
 * Builds an AlertDialog from a title, a message and a list of CampaignButton, mapping each
 * button's action to a dialog slot. Clicks dismiss the dialog and are then forwarded to a
 * Callback. The buttons list must be set before buildDialog, which iterates over it.
 */
package com.dorbevex.android.internal.campaigns.object;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.List;

public class CampaignDialog {

    private String title;
    private String message;
    private List<CampaignButton> buttons;
    private final Callback callback;

    public CampaignDialog(Callback callback) {
        this.callback = callback;
    }

    public Dialog buildDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title).setMessage(message);
        // An AlertDialog has one positive, one negative and one neutral slot, so when two buttons
        // map to the same slot the later one replaces the earlier. URL, SECTION and RATE_APP
        // buttons all go to the neutral slot.
        for (CampaignButton button : buttons) {
            if (button.isPositive()) {
                builder.setPositiveButton(button.getText(), new Clicklistener(button));
            } else if (button.isNegative()) {
                builder.setNegativeButton(button.getText(), new Clicklistener(button));
            } else {
                builder.setNeutralButton(button.getText(), new Clicklistener(button));
            }
        }
        return builder.create();
    }

    public List<CampaignButton> getButtons() {
        return buttons;
    }

    public void setButtons(List<CampaignButton> buttons) {
        this.buttons = buttons;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private class Clicklistener implements DialogInterface.OnClickListener {

        private CampaignButton button;

        public Clicklistener(CampaignButton button) {
            this.button = button;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Dismisses first, then reports which button was pressed; the int argument is not
            // used.
            dialogInterface.dismiss();
            callback.buttonClicked(button);
        }
    }


    public interface Callback {
        void buttonClicked(CampaignButton button);
    }
}
