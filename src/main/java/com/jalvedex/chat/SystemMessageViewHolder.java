/*
 * The row's whole content view is the message text, so the view passed in must be a TextView.
 */
package com.jalvedex.chat;

import android.view.View;
import android.widget.TextView;

import edu.umd.cs.findbugs.annotations.NonNull;

public class SystemMessageViewHolder {

  public TextView messageView;

  public SystemMessageViewHolder(@NonNull View contentView) {
    this.messageView = (TextView) contentView;
  }
}
