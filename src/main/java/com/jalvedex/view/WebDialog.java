/*
 * Hosts a WebDialogViewController's content layout inside a CustomDialog with a single close
 * button. The controller is given this dialog and, when one is available, the owning activity.
 * Dismissing closes the controller and removes its layout before the dialog itself goes away.
 */
package com.jalvedex.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.jalvedex.Papaya;
import com.jalvedex.base.RR;
import com.jalvedex.utils.ViewUtils;
import com.jalvedex.web.WebDialogViewController;

public class WebDialog extends CustomDialog implements DialogInterface.OnClickListener {

    private WebDialogViewController controller;

    public WebDialog(Context context) {
        super(context);
        // The controller is built on the application context; the activity, if there is one, is
        // only attached afterwards as its owner.
        controller = new WebDialogViewController(Papaya.getApplicationContext(), null);
        controller.setDialog(this);
        setView(controller.getContentLayout());
        if (context instanceof Activity)
            controller.setOwnerActivity((Activity) context);
        // The listener does nothing, so the close button only triggers whatever dismissal the base
        // dialog performs on a button press.
        setButton(DialogInterface.BUTTON_POSITIVE, Papaya.getApplicationContext().getString(RR.stringID("close")), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }

    /**
     * Closes the controller first, then removes its content layout through ViewUtils, and only
     * then lets the base class dismiss.
     */
    public void dismiss() {
        controller.close();
        ViewUtils.removeFromSuperView(controller.getContentLayout());
        super.dismiss();
    }

    public WebDialogViewController getController() {
        return controller;
    }
}
