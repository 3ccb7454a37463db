/*
 * Callback for a picked date and time; handling cancel is optional.
 */
package com.obtevex.datetimepicker;

import java.util.Date;

public abstract class SlideDateTimeListener {
	public abstract void onDateTimeSet(Date date);

	public void onDateTimeCancel() {
	}
}
