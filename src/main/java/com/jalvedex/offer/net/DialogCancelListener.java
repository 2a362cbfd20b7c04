/*
 * On cancel, drops the cancelled dialog and any cleared weak references from DialogHelper's shared
 * dialog list, then dismisses the dialog; removing through the iterator avoids a concurrent
 * modification error.
 */
package com.jalvedex.offer.net;

import android.content.DialogInterface;

import java.lang.ref.WeakReference;
import java.util.Iterator;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

    public final void onCancel(DialogInterface inter) {
        try {
            final Iterator iter = DialogHelper.dialogs.iterator();
            while (iter.hasNext()) {
                final WeakReference wref = (WeakReference) iter.next();
                if (wref.get() == inter || wref.get() == null) {
                    iter.remove();
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        inter.dismiss();
    }

}
