/*
 * Compares two boolean state arrays, such as new and earlier states, element by element. It
 * records a copy of the second array and which positions differ, along with the handler, message
 * code, UI flag and receiver that go with the change.
 */
package com.htc.tetheringguard;

import android.os.Handler;
import android.os.ResultReceiver;

public class StateChange {
	public boolean[] previous;
	public boolean[] changed;
	public boolean anyInFirst;
	public boolean anyInSecond;
	public boolean differs;
	public boolean showUi;
	public ResultReceiver receiver;
	public boolean allowed;
	public Handler handler;
	public int what;

	// Construct with arrays to check
	public StateChange(boolean[] first, boolean[] second, Handler handler, int what, boolean showUi, ResultReceiver receiver) {
		// Both arrays null, or two arrays of different lengths, return early: every field stays
		// null or false, including handler and receiver.
		int arrayLen = 0;

		// Shortcut for nothing to do
		if (first == null) {
			if (second == null)
				return;
			else arrayLen = second.length;
		} else {
			arrayLen = first.length;
			if (second != null) {
				if (second.length != arrayLen)
					return;
			}
		}		

		this.previous = new boolean[arrayLen];
		if (second != null)
			System.arraycopy(second, 0, this.previous, 0, arrayLen);
		this.changed = new boolean[arrayLen];
		// A null array counts as all false. For example, first {true,false} and second
		// {false,false} give changed {true,false}, differs true, anyInFirst true, anyInSecond
		// false and previous {false,false}.
		for (int idx = 0; idx < arrayLen; ++idx) {
			this.anyInFirst = this.anyInFirst || ((first != null) && first[idx]);
			this.anyInSecond = this.anyInSecond || ((second != null) && second[idx]);
			boolean change = false;
			if (first == null)
				change = second[idx];
			else if (second == null)
				change = first[idx];
			else change = first[idx] != second[idx];
			if (change) {
				this.changed[idx] = true;
				this.differs = true;
			}
		}

		// Save parts
		this.showUi = showUi;
		this.receiver = receiver;
		this.handler = handler;
		this.what = what;
	};
}
