/*
 * Shows a date dialog and hands the chosen day back through a listener. The host calls
 * setInitialDate and setListener before the dialog is built. onCreateDialog seeds the picker from
 * initialDate. onDateSet turns the picked year, month and day into a Date, clearing the time of
 * day unless the day is the current one.
 */
package fr.misavia.trans80;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Date picker dialog opened on the initial date. A picked day is reported at the current time when
 * it is today, at midnight otherwise.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * Implemented by the host to receive the picked Date; with no listener set, a pick is silently
	 * dropped.
	 */
	public interface DatePickerFragmentListener {
		public void datePickerFragmentDidPickDate(Date date);
	}

	/**
	 * Defaults to the moment the fragment was created, so the dialog opens on today when
	 * setInitialDate is never called.
	 */
	private Date initialDate = new Date();
	private DatePickerFragmentListener listener;

	public void setInitialDate(Date date) {
		this.initialDate = date;
	}

	public void setListener(DatePickerFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		c.setTime(initialDate);
		// Calendar.MONTH is zero-based, as DatePickerDialog's month argument is, so it passes
		// straight through without adjustment.
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar now = Calendar.getInstance();
		// picked starts at the current time of day, and set(year, month, day) below replaces only
		// the date, which is how a pick of today keeps the current time.
		Calendar picked = Calendar.getInstance();
		picked.set(year, month, day);
		// Today is matched by day of year and year together; e.g. 5 March picked in another year
		// differs by year and is cleared to midnight.
		if (picked.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) || year != now.get(Calendar.YEAR)) {
			picked.set(Calendar.HOUR_OF_DAY, 0);
			picked.set(Calendar.MINUTE, 0);
			picked.set(Calendar.SECOND, 0);
			picked.set(Calendar.MILLISECOND, 0);
		}
		if (listener != null) {
			listener.datePickerFragmentDidPickDate(picked.getTime());
		}
	}
}
