/*
 * Rotates a list of messages in this text view, replacing the shown text every interval
 * milliseconds through postDelayed on the view's own handler. Each NextMessageTask advances the
 * shared index and schedules its successor, and stopMessageTask flags the pending one as canceled.
 * Any setText call from outside stops the rotation.
 */
package com.jalvedex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalvedex.utils.CancelableTask;

public class DynamicTextView extends TextView {
	private NextMessageTask nextMessageTask;
	private CharSequence[] messages;
	private int           index;
	private int			  interval;
	/**
	 * True only while setText2 runs, so the setText override can tell the rotation's own updates
	 * from outside calls.
	 */
	private boolean       callFromDerived = false;
	
	public DynamicTextView(Context context) {
		super(context);
	}
	
	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DynamicTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(text, type);
		// An outside call cancels the pending task and drops the list, so a task that still runs
		// returns at its null check.
		if (!callFromDerived) {
			stopMessageTask();
			messages = null;
			index = 0;
		}
	}

	
	/**
	 * A single message is shown without scheduling anything, and an empty array leaves the current
	 * text showing.
	 */
	public void setTexts(int interval, CharSequence... messages) {
		this.messages = messages;
		this.interval = interval;
		this.index = 0;
		stopMessageTask();
		if (this.messages.length > 0) {
			setText2(this.messages[0]);
			if (this.messages.length > 1) {
				postShowMessage();
			}
		}
	}
	
	/**
	 * Resource ids are resolved to strings here, then the CharSequence overload does the rest.
	 */
	public void setTexts(int interval, int... messages) {
		this.messages = new CharSequence[messages.length];
		for (int i = 0; i < messages.length; i++)
			this.messages[i] = getContext().getResources().getString(messages[i]);
		setTexts(interval, this.messages);
	}
	
	private void setText2(CharSequence text) {
		callFromDerived = true;
		setText(text);
		callFromDerived = false;
	}
	
	private void stopMessageTask() {
		if (nextMessageTask != null) {
			nextMessageTask.canceled = true;
			nextMessageTask = null;
		}
	}
	
	private void postShowMessage() {
		stopMessageTask();
		nextMessageTask = new NextMessageTask();
		postDelayed(nextMessageTask, interval);
	}
	
	private class NextMessageTask extends CancelableTask {
		@Override
		protected void runTask() {
			if (messages == null) return;
			// With three messages, index 2 wraps to (2 + 1) % 3 = 0.
			index = (index + 1) % messages.length;
			// Each run shows the next message, wrapping to the first, and posts the following task.
			setText2(messages[index]);
			callFromDerived = false;
			postShowMessage();
		}
		
	}
}
