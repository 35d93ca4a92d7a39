/*
 * Month-view calendar widget that inflates a header with the year-month text, previous and next
 * buttons, and a seven-column grid of day cells. setDate must come first. It keeps the caller's
 * Calendar object, and navigation and taps then change that object. calculateDays fills dayList
 * with 35 or 42 day labels, including days of the neighbouring months. The adapter styles each
 * cell by whether it lies in the shown month and by the enableDays flags. The buttons and
 * horizontal flings move one month and clear enableDays. Tapping a day moves the selection, and
 * the adapter reports the selected date to the listener while it redraws that cell.
 */
package com.ObviMex.calendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ObviMex.R;
import com.ObviMex.RappManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CustomCalendar extends LinearLayout implements View.OnClickListener
{
	/**
	 * Returns 0 instead of throwing when the text is null or not an integer: "12" gives 12, "ab"
	 * gives 0 and prints the stack trace.
	 */
	public static int tryPaseInteger(String value)
	{
		int num = 0;
		try
		{
			num = Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			num = 0;
			e.printStackTrace();
		}
		return num;
	}

	private Context context;
	/**
	 * Held only from the constructor until initLayout reads it and recycles it.
	 */
	private TypedArray typedArray;

	public CustomCalendar(Context context) 
	{
		super(context);
		this.context = context;
		this.typedArray = context.obtainStyledAttributes(null, R.styleable.CustomCalendar, 0, 0);
		initLayout();
	}

	public CustomCalendar(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		// Attributes are read when inflated from XML; the one-argument constructor uses the defaults.
		this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCalendar, 0, 0);
		this.context =context;
		initLayout();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public CustomCalendar(Context context, AttributeSet attrs, int defStyleAttr) 
	{
		super(context, attrs, defStyleAttr);
		this.context =context;
		this.typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCalendar, 0, 0);
		initLayout();
	}
	
	/**
	 * Resource ids used as fallbacks when the matching XML attribute is absent.
	 */
	private final int DEFAULT_DAY_TEXT_COLOR = R.color.pale_grey;
	private final int ENABLE_DAY_TEXT_COLOR = R.color.selector_calendar_enable;
	private final int DISABLE_DAY_TEXT_COLOR = R.color.selector_calendar_disable;

	private final int DEFAULT_CELL_BACKGROUND = R.color.transparent;
	private final int ENABLE_CELL_BACKGROUND = R.drawable.calendar_enable;
	private final int DISABLE_CELL_BACKGROUND = R.drawable.calendar_disable;

	private OnDateSelectEventListener onDateSelectEventListener;

	private TextView txt_CustomCalendar_YearMonth;

	private ColorStateList defaultDayTextColor;
	private ColorStateList enableDayTextColor;
	private ColorStateList disableDayTextColor;

	private int defaultCellBackGround = DEFAULT_CELL_BACKGROUND;
	private int enableCellBackGround = ENABLE_CELL_BACKGROUND;
	private int disableCellBackGround = DISABLE_CELL_BACKGROUND;

	private void initLayout()
	{
		LayoutInflater.from(context).inflate(R.layout.layout_custom_calendar, this);

		txt_CustomCalendar_YearMonth = (TextView) findViewById(R.id.txt_CustomCalendar_YearMonth);
			
		if(typedArray != null)
		{
			// getColorStateList returns null for an unset attribute, which is what triggers each
			// fallback below.
			this.defaultDayTextColor = typedArray.getColorStateList(R.styleable.CustomCalendar_defaultDayTextColor);

			if(this.defaultDayTextColor == null)
			{
				this.defaultDayTextColor = getResources().getColorStateList(DEFAULT_DAY_TEXT_COLOR);
			}

			this.enableDayTextColor = typedArray.getColorStateList(R.styleable.CustomCalendar_enableDayTextColor);

			if(this.enableDayTextColor == null)
			{
				this.enableDayTextColor = getResources().getColorStateList(ENABLE_DAY_TEXT_COLOR);
			}

			this.disableDayTextColor = typedArray.getColorStateList(R.styleable.CustomCalendar_disableDayTextColor);

			if(this.disableDayTextColor == null)
			{
				this.disableDayTextColor = getResources().getColorStateList(DISABLE_DAY_TEXT_COLOR);
			}

			// getResourceId returns the given default when the attribute is unset.
			this.defaultCellBackGround = typedArray.getResourceId(R.styleable.CustomCalendar_defaultCellBackGround,
					DEFAULT_CELL_BACKGROUND);

			this.enableCellBackGround = typedArray.getResourceId(R.styleable.CustomCalendar_enableCellBackGround,
					ENABLE_CELL_BACKGROUND);

			this.disableCellBackGround = typedArray.getResourceId(R.styleable.CustomCalendar_disableCellBackGround,
					DISABLE_CELL_BACKGROUND);
			// After recycle the array must not be read again; each constructor runs initLayout
			// only once.
			typedArray.recycle();
		}
		findViewById(R.id.btn_CustomCalendar_Prev).setOnClickListener(this);
		findViewById(R.id.btn_CustomCalendar_Next).setOnClickListener(this);

		gridView_CustomCalendar = (GridView) findViewById(R.id.gridView_CustomCalendar);
		// Seven columns map Sunday to Saturday, which matches firstDayPosition = DAY_OF_WEEK - 1,
		// where Sunday is 1 and lands in column 0.
		gridView_CustomCalendar.setNumColumns(7);
		gridView_CustomCalendar.setOnTouchListener(new OnSwipeTouchListener(context));
		gridView_CustomCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Only cells of the shown month respond. The cell text gives the day number, and
				// that day is written into currentCalendar.
				if(position >= firstDayPosition && position <= lastDayPosition)
				{
					int day = tryPaseInteger(dayList.get(position));
					selectedDay = day;
					currentCalendar.set(Calendar.DAY_OF_MONTH, day);

					// The redraw calls getView again, and getView tells the listener about the new
					// selection.
					adapter.notifyDataSetChanged();	
				}
			}
		});
	}
	
	/**
	 * Passes the day number itself as the adapter position, not firstDayPosition + selectedDay -
	 * 1.
	 */
	public void scrolltoBottom() {
		gridView_CustomCalendar.smoothScrollToPosition(selectedDay);
		}

	private GridView gridView_CustomCalendar;

	/**
	 * Grid index of day 1 of the shown month; lastDayPosition is the index of its last day.
	 */
	private int firstDayPosition;
	private int lastDayPosition;
	private int todayPosition;
	/**
	 * Stays -1 until calculateDays copies in the calendar's day of month.
	 */
	private int selectedDay = -1;

	private Calendar currentCalendar;
	private List<String> dayList;
	private CalendarCellAdapter adapter;

	/**
	 * Indexed by day - 1 (position - firstDayPosition), where a value above 0 marks the day
	 * enabled. When null, in-month cells get no enabled or disabled styling.
	 */
	private byte[] enableDays;

	/**
	 * Click, swipe and tap handlers all read currentCalendar, so this must run before any of them.
	 */
	public void setDate(Calendar calendar)
	{
		this.currentCalendar = calendar;

		bindGridView();
	}

	/**
	 * An array set before setDate is kept, because bindGridView does not clear it and the first
	 * adapter then uses it.
	 */
	public void setEnableDayArray(byte[] enableDays)
	{
		this.enableDays = enableDays;
		
		if(adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	public void setOnDateSelectEventListener(OnDateSelectEventListener listener)
	{
		onDateSelectEventListener = listener;
	}
	
	private void bindGridView()
	{
		calculateDays();
		
		// A new adapter is built on each bind and wraps the dayList that calculateDays just made.
		adapter = new CalendarCellAdapter(context, R.layout.cell_custom_calendar);
		gridView_CustomCalendar.setAdapter(adapter);
	}

	private void calculateDays()
	{
		int year = currentCalendar.get(Calendar.YEAR);
		int month = currentCalendar.get(Calendar.MONTH);
		int start = currentCalendar.getActualMinimum(Calendar.DAY_OF_MONTH);
		int lastDay = currentCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		// The selection follows the calendar's day, so changing month keeps the same day number
		// selected.
		selectedDay= currentCalendar.get(Calendar.DAY_OF_MONTH);

		SimpleDateFormat sdf;
		Locale locale = getResources().getConfiguration().locale;
		// The app-wide time-locale setting picks year-first or month-first order for the header.
		if (RappManager.getInstance().mTimeLocale == RappManager.TIME_LOCALE_Y_M_D)
			sdf = new SimpleDateFormat("yyyy MMMM", locale);
		else sdf = new SimpleDateFormat("MMMM yyyy", locale);


		txt_CustomCalendar_YearMonth.setText(sdf.format(currentCalendar.getTime()));

		Calendar tempCal = Calendar.getInstance();
		tempCal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));//year
		tempCal.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));//month
		tempCal.set(Calendar.DAY_OF_MONTH, start);

		// If the 1st is a Wednesday (DAY_OF_WEEK 4), firstDayPosition is 3, and a 31-day month
		// then gives lastDayPosition 3 + 31 - 1 = 33.
		firstDayPosition = tempCal.get(Calendar.DAY_OF_WEEK) - 1;
		todayPosition = firstDayPosition + Calendar.getInstance().get(Calendar.DAY_OF_MONTH) - 1;
		lastDayPosition = firstDayPosition + lastDay - 1;

		// Five rows of weeks, or six when the month does not fit
		String[] dayArray = null;
		// A 31-day month starting on Saturday has lastDayPosition 36, needs 37 cells and gets 42.
		// A 28-day February starting on Sunday ends at 27 and gets 35.
		if(lastDayPosition + 1 > 35)
		{
			dayArray = new String[42];
		}
		else
		{
			dayArray = new String[35];
		}

		while(start <= lastDay)
		{
			// Day d goes to index firstDayPosition + d - 1.
			dayArray[firstDayPosition + start - 1] = "" + start;
			start++;
		}

		// Leading cells show the last days of the previous month
		Calendar prevCal = Calendar.getInstance();
		// Day 1 is set first so the result is valid in any target month; keeping the 31st while
		// setting February would roll forward into March.
		prevCal.set(Calendar.DAY_OF_MONTH, 1);
		// January steps back to December of the previous year.
		if(month == 0)
		{
			prevCal.set(Calendar.YEAR, year - 1);
			prevCal.set(Calendar.MONTH, 11);
		}
		else
		{
			prevCal.set(Calendar.YEAR, year);
			prevCal.set(Calendar.MONTH, month - 1);
		}

		int lastPrevDay = prevCal.getActualMaximum(Calendar.DAY_OF_MONTH);

		for(int i = 0; i < firstDayPosition; i++)
		{
			// With a 30-day previous month and firstDayPosition 3, indexes 0 to 2 receive 28, 29
			// and 30.
			dayArray[i] = "" + (lastPrevDay - firstDayPosition + i + 1);
		}

		// Trailing cells show the first days of the next month
		int lastMonthDayCnt = dayArray.length - lastDayPosition;
		for(int i = 1; i < lastMonthDayCnt; i++)
		{
			dayArray[lastDayPosition + i] = "" + i;
		}

		// Arrays.asList gives a fixed-size list backed by dayArray.
		dayList = Arrays.asList(dayArray);
	}

	private void showNextMonth()
	{
		// December moves to January of the next year. Otherwise add moves one month and clamps the
		// day, so January 31 becomes the last day of February.
		if(currentCalendar.get(Calendar.MONTH) == 11) {
			currentCalendar.add(Calendar.YEAR, 1);
			currentCalendar.set(Calendar.MONTH, 0);
		}
		else
		{
				currentCalendar.add(Calendar.MONTH, 1);
		}

		// The flags belong to the month just left, so the caller must supply a new array through
		// setEnableDayArray.
		enableDays = null;

		bindGridView();
	}

	private void showPrevMonth()
	{
		if(currentCalendar.get(Calendar.MONTH) == 0) {
			currentCalendar.add(Calendar.YEAR, -1);
			currentCalendar.set(Calendar.MONTH, 11);
		}
		else
		{
				currentCalendar.add(Calendar.MONTH, -1);
		}

		enableDays = null;
		bindGridView();
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.btn_CustomCalendar_Prev)
		{
			showPrevMonth();
		}
		else if(v.getId() == R.id.btn_CustomCalendar_Next)
		{
			showNextMonth();
		}
	}


	class OnSwipeTouchListener implements View.OnTouchListener
	{

		private final GestureDetector gestureDetector;

		public OnSwipeTouchListener (Context ctx){
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// onDown returns false, so the grid still gets its own touch handling for scrolling
			// and item clicks while the detector watches for flings.
			return gestureDetector.onTouchEvent(event);
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			/**
			 * Minimum fling distance in pixels and speed in pixels per second.
			 */
			private static final int SWIPE_THRESHOLD = 100;
			private static final int SWIPE_VELOCITY_THRESHOLD = 100;

			@Override
			public boolean onDown(MotionEvent e) {
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				try {
					float diffY = e2.getY() - e1.getY();
					float diffX = e2.getX() - e1.getX();
					// Only flings that are more horizontal than vertical count. A move of dx -150,
					// dy 40 at vx -800 passes both thresholds and, because it goes left, shows the
					// next month.
					if ((Math.abs(diffX)) > (Math.abs(diffY))) {
						if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
							if (diffX > 0) {
								showPrevMonth();
							} else {
								showNextMonth();
							}
							result = true;
						}
					}
				} catch (Exception exception) {
					// Any exception is printed and the fling is reported as not handled.
					exception.printStackTrace();
				}
				return result;
			}
		}
	}

	// Adapter

	private class CalendarCellAdapter extends ArrayAdapter<String>
	{
		private LayoutInflater inflater;

		private int resourceId;

		public CalendarCellAdapter(Context context, int textViewResourceId)
		{
			// Backed by the dayList current at construction, which is the list calculateDays just
			// built.
			super(context, textViewResourceId, dayList);

			this.resourceId = textViewResourceId;

			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getCount()
		{
			return dayList.size();
		}

		@Override
		public String getItem(int position)
		{
			return dayList.get(position);
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				convertView = inflater.inflate(resourceId, null);
			}

			TextView txt_Cell_CustomCalendar = (TextView) convertView.findViewById(R.id.txt_Cell_CustomCalendar);

			// Cells of the neighbouring months always get the default style, whatever enableDays
			// holds.
			if(position < firstDayPosition || position > lastDayPosition)
			{
				txt_Cell_CustomCalendar.setTextColor(defaultDayTextColor);
				txt_Cell_CustomCalendar.setBackgroundResource(defaultCellBackGround);
			}
			else if(enableDays != null)
			{
				// The array needs at least as many entries as the month has days.
				if(enableDays[position - firstDayPosition] > 0)
				{
					txt_Cell_CustomCalendar.setTextColor(enableDayTextColor);
					txt_Cell_CustomCalendar.setBackgroundResource(enableCellBackGround);
				}
				else
				{
					txt_Cell_CustomCalendar.setTextColor(disableDayTextColor);
					txt_Cell_CustomCalendar.setBackgroundResource(disableCellBackGround);
				}
			}

			// The selected day sits at firstDayPosition + selectedDay - 1, so selecting day 1 of a
			// month starting on Wednesday marks index 3.
			if(position == firstDayPosition + selectedDay - 1)
			{
				txt_Cell_CustomCalendar.setSelected(true);
			}
			else
			{
				txt_Cell_CustomCalendar.setSelected(false);
			}

			// Runs each time the selected cell is bound, so the listener may be called repeatedly.
			// It is called without a null check, so it must be set before the grid is drawn.
			if(txt_Cell_CustomCalendar.isSelected())
			{
				// The day is reported as enabled only when enableDays exists, covers the selected
				// day, and holds a value above 0 for it.
				if(enableDays != null && enableDays.length >= selectedDay &&
					enableDays[position - firstDayPosition] > 0)
				{	onDateSelectEventListener.onDateSelected(currentCalendar, true);
				}
				else
				{	onDateSelectEventListener.onDateSelected(currentCalendar, false);
				}
			}

			txt_Cell_CustomCalendar.setText(dayList.get(position));

			return convertView;
		}
	}

	/**
	 * Receives the widget's own Calendar object, not a copy, together with whether the selected
	 * day is enabled.
	 */
	public interface OnDateSelectEventListener
	{
		public void onDateSelected(Calendar selectedCalendar, boolean enable);
	}
}
