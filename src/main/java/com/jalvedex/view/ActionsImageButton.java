/*
 * Shows an image button that stands for a list of actions and passes the one the user picks to a
 * delegate. Each change to the list or the combined drawable re-runs refreshSelf, which updates
 * the button's visibility and icon. A tap fires a sole action at once, or opens a dialog of labels
 * whose choice index maps back into the same list.
 */
package com.jalvedex.view;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import edu.umd.cs.findbugs.annotations.CheckForNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActionsImageButton extends ImageButton implements
        View.OnClickListener, DialogInterface.OnClickListener {

    public static interface Delegate {
        abstract public void onActionSelected(ActionsImageButton button,
                Action action);
    }

    /**
     * Held weakly, so the button does not keep its delegate alive; once the delegate is collected,
     * fireAction drops selections without error.
     */
    private WeakReference<Delegate> actionDelegateRef;
    private ArrayList<Action> actions = new ArrayList<Action>(4);
    private Drawable combinedDrawable = null;
    public Object payload;

    public ActionsImageButton(Context context) {
        super(context);
        setOnClickListener(this);
        refreshSelf();
    }

    public ActionsImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        refreshSelf();
    }

    public ActionsImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnClickListener(this);
        refreshSelf();
    }

    public void setActionDelegate(Delegate d) {
        actionDelegateRef = new WeakReference<Delegate>(d);
    }

    @CheckForNull 
    public Delegate getActionDelegate() {
        return (actionDelegateRef == null) ? null : actionDelegateRef.get();
    }

    /**
     * Shown only while two or more actions exist; until it is set, such a button shows no image.
     */
    public void setCombinedDrawable(Drawable combinedDrawable) {
        this.combinedDrawable = combinedDrawable;
        refreshSelf();
    }

    public void addAction(Action a) {
        actions.add(a);
        refreshSelf();
    }

    public void clearActions() {
        actions.clear();
        refreshSelf();
    }

    @Override
    public void onClick(View v) {
        if (actions.size() == 1) {
            fireAction(actions.get(0));
        } else if (actions.size() > 1) {
            // Labels are copied in list order, so the index the dialog later reports is the
            // position in actions; with no actions a tap does nothing.
            CharSequence[] items = new CharSequence[actions.size()];
            for (int i = 0; i < actions.size(); i++) {
                items[i] = actions.get(i).label;
            }

            new CustomDialog.Builder(getContext()).setItems(items, this)
                    .create().show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fireAction(actions.get(which));
    }

    private void refreshSelf() {
        // With no actions the button turns INVISIBLE, so it still takes its layout space.
        if (actions.isEmpty()) {
            setVisibility(View.INVISIBLE);
        } else {
            if (actions.size() == 1) {
                setImageDrawable(actions.get(0).icon);
            } else {
                setImageDrawable(combinedDrawable);
            }
            setVisibility(View.VISIBLE);
        }
    }

    private void fireAction(Action a) {
        Delegate d = getActionDelegate();
        if (d != null) {
            d.onActionSelected(this, a);
        }
    }

}
