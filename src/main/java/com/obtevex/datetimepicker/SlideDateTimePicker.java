package com.obtevex.datetimepicker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.obtevex.act.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A dialog with a date and a time picker. OK reports the picked moment to the listener, but never
 * one earlier than the minimum date: an earlier pick is raised to the minimum. Cancel, back or a
 * touch outside reports onDateTimeCancel.
 */
public class SlideDateTimePicker extends DialogFragment {

	public static final int HOLO_DARK = 1;
	private static final String TAG = "SlideDateTimePicker";

	FragmentManager manager;
	SlideDateTimeListener listener;
	Date initialDate;
	Date minDate;
	int theme;
	DatePicker datePicker;
	TimePicker timePicker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.slide_date_time_picker, container, false);
		datePicker = (DatePicker) view.findViewById(R.id.date_picker);
		timePicker = (TimePicker) view.findViewById(R.id.time_picker);

		Calendar cal = Calendar.getInstance();
		if (initialDate != null)
			cal.setTime(initialDate);
		if (minDate != null) {
			// The date picker bounds whole days, so its minimum is the start of minDate's day.
			Calendar minDay = Calendar.getInstance();
			minDay.setTime(minDate);
			minDay.set(Calendar.HOUR_OF_DAY, 0);
			minDay.set(Calendar.MINUTE, 0);
			minDay.set(Calendar.SECOND, 0);
			minDay.set(Calendar.MILLISECOND, 0);
			datePicker.setMinDate(minDay.getTimeInMillis());
		}
		datePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
				cal.get(Calendar.DAY_OF_MONTH), null);
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getActivity()));
		timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));

		Button okBtn = (Button) view.findViewById(R.id.ok_btn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				datePicker.clearFocus();
				timePicker.clearFocus();
				Calendar picked = Calendar.getInstance();
				picked.set(datePicker.getYear(), datePicker.getMonth(),
						datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
						timePicker.getCurrentMinute(), 0);
				picked.set(Calendar.MILLISECOND, 0);
				Date date = picked.getTime();
				if (minDate != null && date.before(minDate))
					date = minDate;
				dismiss();
				if (listener != null)
					listener.onDateTimeSet(date);
			}
		});
		Button cancelBtn = (Button) view.findViewById(R.id.cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null)
					listener.onDateTimeCancel();
			}
		});
		return view;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null)
			listener.onDateTimeCancel();
	}

	public void show() {
		show(manager, TAG);
	}

	public static class Builder {
		FragmentManager manager;
		SlideDateTimeListener listener;
		Date initialDate;
		Date minDate;
		int theme;

		public Builder(FragmentManager manager) {
			this.manager = manager;
		}

		public Builder setListener(SlideDateTimeListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder setInitialDate(Date initialDate) {
			this.initialDate = initialDate;
			return this;
		}

		public Builder setMinDate(Date minDate) {
			this.minDate = minDate;
			return this;
		}

		public Builder setTheme(int theme) {
			this.theme = theme;
			return this;
		}

		public SlideDateTimePicker build() {
			SlideDateTimePicker picker = new SlideDateTimePicker();
			picker.manager = manager;
			picker.listener = listener;
			picker.initialDate = initialDate;
			picker.minDate = minDate;
			picker.theme = theme;
			return picker;
		}
	}
}
