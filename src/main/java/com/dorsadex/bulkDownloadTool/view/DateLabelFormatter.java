package com.dorsadex.bulkDownloadTool.view;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JFormattedTextField.AbstractFormatter;

/**
 * Shows and reads the date pickers' days as yyyy-MM-dd; the picker keeps them as Calendars.
 */
@SuppressWarnings("serial")
public class DateLabelFormatter extends AbstractFormatter {

	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public Object stringToValue(String text) throws ParseException {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFormatter.parse(text));
		return calendar;
	}

	@Override
	public String valueToString(Object value) {
		if (value == null) {
			return "";
		}
		return dateFormatter.format(((Calendar) value).getTime());
	}
}
