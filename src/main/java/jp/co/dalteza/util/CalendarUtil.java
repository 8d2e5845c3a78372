/*
 * Date helpers built on java.util.Calendar in the default time zone, centred on a day-indexed list
 * whose position 0 is day -3 of January 1970. getDayValueFromDaylyListPosition maps a position to
 * its date, and getStartOfDaylyListPosition maps it to the start of its Sunday-based week.
 * getStartOfDaylyListPositionFromMillis maps an instant back to that week-start position. Other
 * helpers split instants into year, month, day and weekday, rebuild instants from fields or
 * strings, shift dates, match holiday rule strings, find the nth weekday of a month and format
 * dates relative to today.
 */
package jp.co.dalteza.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CalendarUtil {
	/**
	 * Milliseconds in a day (24 x 60 x 60 x 1000); used to turn UTC midnights into whole day
	 * counts.
	 */
	private static final long DAY_TIME_MS = 86400000;
	private static final TimeZone APP_TIMEZONE = TimeZone.getDefault();
	private static final int FIRST_YEAR_OF_DAYLY_LIST = 1970;
	private static final int FIRST_MONTH_OF_DAYLY_LIST = Calendar.JANUARY;
	/**
	 * Evaluates to 3 (WEDNESDAY 4 minus SUNDAY 1), so the list start below is day -3.
	 */
	private static final int CALENDAR_START_WDAY = (Calendar.WEDNESDAY - Calendar.SUNDAY + 7) % 7;
	/**
	 * Lenient Calendar resolves day -3 of January 1970 to three days before the first, which is a
	 * Sunday because the first is a Thursday; that Sunday is list position 0.
	 */
	private static final int FIRST_DAY_OF_DAYLY_LIST = (CALENDAR_START_WDAY * -1);

	/**
	 * Result holder; month is 0-based like Calendar.MONTH, and only getDayValue and
	 * getDayValueFromDaylyListPosition fill wday.
	 */
	public static class DayValue {
		/**
		 * Calendarクラスで定義されている
		 */
		public int year = 0;
		public int month = 0;
		public int day = 0;
		/**
		 * 0(日)〜6(土)
		 */
		public int wday = 0;
	}
	
	/**
	 * 指定された年が閏年があるかを求める。
	 */
	public static boolean isLeapYear(int year) {
		boolean ret = false;

		// Gregorian rule: every fourth year is a leap year, except century years not divisible by
		// 400; so 2000 gives true, 1900 gives false and 2024 gives true.
		if (year % 4 == 0) {
			if (year % 400 == 0) {
				ret = true;
			} else if (year % 100 == 0) {
				ret = false;
			} else {
				ret = true;
			}
		}

		return ret;
	}

	/**
	 * ミリ秒からリストの開始位置を求める
	 */
	public static int getStartOfDaylyListPositionFromMillis(long targetTime) {
		int ret = 0;

		// Zero or negative times return position 0 without computing anything.
		if (targetTime > 0) {
			DayValue dayValue = getDayValue(targetTime, null);
			Calendar tempCalendar = Calendar.getInstance();

			tempCalendar.setTimeInMillis(targetTime);
			// Steps back to the Sunday of the target's week; a Thursday (wday 4) moves back four
			// days.
			dayValue.day -= changeSystemWdayToLocalWday(tempCalendar.get(Calendar.DAY_OF_WEEK));

			tempCalendar.clear();
			// Rebuilding that date at UTC midnight makes the millisecond value an exact multiple
			// of a day, so the division below yields a whole day count.
			tempCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			tempCalendar.set(dayValue.year, dayValue.month, dayValue.day, 0, 0, 0);

			// Adding 1 and subtracting -3 adds 4, the gap between the epoch day and position 0.
			// The Sunday three days before the epoch gives -4 + 4 = 0, and the following Sunday
			// gives 3 + 4 = 7.
			ret = (int) (tempCalendar.getTimeInMillis() / DAY_TIME_MS) + 1 - FIRST_DAY_OF_DAYLY_LIST;
		}

		return ret;
	}

	/**
	 * 予定開始の表示位置を取得
	 * 
	 * @param listPosition
	 * @param dayValue
	 */
	public static boolean getStartOfDaylyListPosition(int listPosition, DayValue dayValue) {
		boolean ret = false;

		// A null holder or a negative position returns false and leaves the holder unchanged.
		if (dayValue != null && listPosition >= 0) {
			Calendar tempCalendar = Calendar.getInstance();
			int offsetDayOfWeekFirst = 0;

			tempCalendar.set(FIRST_YEAR_OF_DAYLY_LIST, FIRST_MONTH_OF_DAYLY_LIST, FIRST_DAY_OF_DAYLY_LIST + listPosition);
			// DAY_OF_WEEK minus 1 is the number of days since Sunday. Position 4 is the Thursday
			// epoch day, so the offset is 4 and the date moves back to position 0.
			offsetDayOfWeekFirst = tempCalendar.get(Calendar.DAY_OF_WEEK) - 1;
			tempCalendar.set(FIRST_YEAR_OF_DAYLY_LIST, FIRST_MONTH_OF_DAYLY_LIST, FIRST_DAY_OF_DAYLY_LIST + listPosition - offsetDayOfWeekFirst);

			// Only year, month and day are written; wday keeps its old value.
			dayValue.year = tempCalendar.get(Calendar.YEAR);
			dayValue.month = tempCalendar.get(Calendar.MONTH);
			dayValue.day = tempCalendar.get(Calendar.DATE);

			ret = true;
		}
		return ret;
	}

	/**
	 * ミリ秒から年月日曜日を取得する
	 */
	public static DayValue getDayValue(long milliS, DayValue outParam) {
		// Reuses the caller's holder when one is given, so repeated calls can avoid allocation.
		DayValue ret = outParam;
		if (ret == null) {
			ret = new DayValue();
		}

		Calendar tempCalendar = Calendar.getInstance();

		tempCalendar.setTimeInMillis(milliS);

		ret.year = tempCalendar.get(Calendar.YEAR);
		ret.month = tempCalendar.get(Calendar.MONTH);
		ret.day = tempCalendar.get(Calendar.DATE);
		ret.wday = changeSystemWdayToLocalWday(tempCalendar.get(Calendar.DAY_OF_WEEK));

		return ret;
	}

	/**
	 * 年月日時分秒の文字列からミリ秒に変換する（yearがnullなら-1）
	 */
	public static long getMillisecond(String year, String month, String day, String hour, String min, String second, String milliS) {
		long ret = -1;

		if (year != null) {
			// Missing fields default to the first instant of the year; month strings are 0-based,
			// so "0" is January. Non-numeric text makes parseInt throw NumberFormatException to
			// the caller.
			month = (month != null) ? month : "0";
			day = (day != null) ? day : "1";
			hour = (hour != null) ? hour : "0";
			min = (min != null) ? min : "0";
			second = (second != null) ? second : "0";
			milliS = (milliS != null) ? milliS : "0";

			Calendar tempCalendar = Calendar.getInstance();

			tempCalendar.set(Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day), Integer.parseInt(hour), Integer.parseInt(min), Integer.parseInt(second));
			// Milliseconds are cleared and then added, so values of 1000 or more roll into the
			// following seconds.
			tempCalendar.set(Calendar.MILLISECOND, 0);
			tempCalendar.add(Calendar.MILLISECOND, Integer.parseInt(milliS));
			ret = tempCalendar.getTimeInMillis();
		}

		return ret;
	}

	/**
	 * 年月日時分秒からミリ秒の時間を取得する
	 */
	public static long getMillisecond(int year, int month, int day, int hour, int min, int second, int milliS) {
		Calendar tempCalendar = Calendar.getInstance();
		// Calendar is lenient here, so out-of-range fields carry over; month 0 with day 32 gives
		// the first of February.
		tempCalendar.set(year, month, day, hour, min, second);
		tempCalendar.set(Calendar.MILLISECOND, 0);
		tempCalendar.add(Calendar.MILLISECOND, milliS);

		return tempCalendar.getTimeInMillis();
	}

	/**
	 * リストポジションからミリ秒を取得する
	 */
	public static long getMillisecondFromDaylyListPosition(int listPosition) {
		long ret = 0;
		DayValue dayValue = new DayValue();
		Calendar tempCalendar = Calendar.getInstance();
		tempCalendar.set(FIRST_YEAR_OF_DAYLY_LIST, FIRST_MONTH_OF_DAYLY_LIST, FIRST_DAY_OF_DAYLY_LIST + listPosition);

		// Returns 0 for a negative position; otherwise returns local midnight of the Sunday that
		// starts that position's week.
		if (getStartOfDaylyListPosition(listPosition, dayValue)) {
			ret = getMillisecond(dayValue.year, dayValue.month, dayValue.day, 0, 0, 0, 0);
		}

		return ret;
	}

	/**
	 * リストポジションから年月日と曜日を取得
	 */
	public static DayValue getDayValueFromDaylyListPosition(int daylyListPosition) {
		DayValue ret = new DayValue();
		Calendar tempCalendar = Calendar.getInstance();

		// Any position, negative ones included, maps to a date by lenient day arithmetic; position
		// 0 gives the Sunday before the epoch, with wday 0.
		tempCalendar.set(FIRST_YEAR_OF_DAYLY_LIST, FIRST_MONTH_OF_DAYLY_LIST, FIRST_DAY_OF_DAYLY_LIST + daylyListPosition);

		ret.year = tempCalendar.get(Calendar.YEAR);
		ret.month = tempCalendar.get(Calendar.MONTH);
		ret.day = tempCalendar.get(Calendar.DATE);
		ret.wday = changeSystemWdayToLocalWday(tempCalendar.get(Calendar.DAY_OF_WEEK));

		return ret;
	}

	/**
	 * UTC->ローカルタイムに変換
	 */
	public static long changeUTCtoLocal(long utcTime) {
		// Adds the default zone's offset at that instant, daylight saving included.
		return utcTime + APP_TIMEZONE.getOffset(utcTime);
	}

	/**
	 * ローカルタイム->UTCに変換
	 */
	public static long changeLocaltoUTC(long localTime) {
		// The offset is looked up by reading the local value as if it were a UTC instant.
		return localTime - APP_TIMEZONE.getOffset(localTime);
	}

	/**
	 * 時間をシフトさせる
	 * 
	 * @param currentMilliS
	 * @param shiftType
	 *            シフトする種類(Calendarクラスで定義されているField)
	 * @param shiftSize
	 *            ずらす量
	 */
	public static long shiftTime(long currentMilliS, int shiftType, int shiftSize) {
		long ret = currentMilliS;
		// Only year, month and day are kept from the input. The time fields start at zero and take
		// the shift, so shifting by 3 with HOUR_OF_DAY gives 03:00 on the input's day. An unlisted
		// shiftType returns that day's local midnight.
		DayValue dayValue = getDayValue(currentMilliS, null);
		if (dayValue != null) {
			int hour = 0;
			int min = 0;
			int second = 0;
			int milliS = 0;

			switch (shiftType) {
			case Calendar.MILLISECOND:
				milliS = shiftSize;
				break;
			case Calendar.SECOND:
				second = shiftSize;
				break;
			case Calendar.MINUTE:
				min = shiftSize;
				break;
			case Calendar.HOUR_OF_DAY:
				hour = shiftSize;
				break;
			case Calendar.DATE:
				dayValue.day += shiftSize;
				break;
			case Calendar.MONTH:
				dayValue.month += shiftSize;
				break;
			case Calendar.YEAR:
				dayValue.year += shiftSize;
				break;
			}

			ret = getMillisecond(dayValue.year, dayValue.month, dayValue.day, hour, min, second, milliS);
		}

		return ret;
	}

	/**
	 * システムの曜日をアプリの曜日に変換する
	 */
	public static int changeSystemWdayToLocalWday(int systemWday) {
		// Calendar SUNDAY to SATURDAY (1 to 7) become 0 to 6; any other value gives 7.
		int ret = 7;

		switch (systemWday) {
		case Calendar.SUNDAY:
			ret = 0;
			break;
		case Calendar.MONDAY:
			ret = 1;
			break;
		case Calendar.TUESDAY:
			ret = 2;
			break;
		case Calendar.WEDNESDAY:
			ret = 3;
			break;
		case Calendar.THURSDAY:
			ret = 4;
			break;
		case Calendar.FRIDAY:
			ret = 5;
			break;
		case Calendar.SATURDAY:
			ret = 6;
			break;
		}

		return ret;
	}

	/**
	 * 対象日付を比較する
	 * 
	 * @param daylyListPosition
	 * @param targetDay
	 *            比較対象の条件文字列（year/month/day:W1(第一週)D1(月曜日)）*はワイルドカードで指定できる
	 */
	public static boolean checkHolidays(int daylyListPosition, String targetDay) {
		boolean ret = false;
		DayValue daylyDayValue = CalendarUtil.getDayValueFromDaylyListPosition(daylyListPosition);

		// The rule is year/month/day. Year and month are checked first, with the month 0-based.
		if (checkTargetMonth(daylyDayValue, targetDay)) {
			String splitStrings[] = targetDay.split("\\/");

			try {
				int day = 0;
				if (splitStrings[2].indexOf("-") >= 0) {
					char dayCharArray[] = splitStrings[2].toCharArray();
					int iCount = 0;
					int nthWeekly = 0;
					int wday = -1;

					for (iCount = 0; iCount < dayCharArray.length; iCount++) {
						if (dayCharArray[iCount] == 'W') {
							// 数字の文字を数値に変換
							nthWeekly = dayCharArray[iCount + 1] - '0';
							iCount++;
						} else if (dayCharArray[iCount] == 'D') {
							// 数字の文字を数値に変換
							wday = dayCharArray[iCount + 1] - '0';
							iCount++;
						}
					}

					if (nthWeekly > 0 && wday >= 0 && wday < 7) {
						// 第何週目かと曜日で指定
						Calendar tempCalendar = Calendar.getInstance();

						tempCalendar.set(daylyDayValue.year, daylyDayValue.month, daylyDayValue.day);

						// The week number comes from Calendar.WEEK_OF_MONTH, so it depends on the
						// default locale's first day of the week, not on counting occurrences of
						// the weekday.
						if (nthWeekly == tempCalendar.get(Calendar.WEEK_OF_MONTH)) {
							int targetWday = CalendarUtil.changeSystemWdayToLocalWday(tempCalendar.get(Calendar.DAY_OF_WEEK));

							if (targetWday == wday) {
								ret = true;
							}
						}
					}
				} else {
					// Otherwise the field must be a plain day number; any other text, or a missing
					// day field, is caught below and leaves the result false.
					day = Integer.parseInt(splitStrings[2]);
					if (day == daylyDayValue.day) {
						// 日付が一致した場合のみtrue
						ret = true;
					}
				}
			} catch (IndexOutOfBoundsException e) {
			} catch (NumberFormatException e) {
			}
		}

		return ret;
	}

	/**
	 * 対象の年と月か確認する
	 */
	private static boolean checkTargetMonth(DayValue targetDayValue, String targetHoliday) {
		// Starts true and turns false on the first year or month mismatch; fields past the second
		// are not examined here.
		boolean ret = true;
		String splitStrings[] = targetHoliday.split("\\/");

		try {
			int iCount = 0;

			for (iCount = 0; iCount < splitStrings.length; iCount++) {
				String splitString = splitStrings[iCount];

				switch (iCount) {
				case 0:
					if (!splitString.equals("*")) {
						int year = Integer.parseInt(splitString);
						if (year != targetDayValue.year) {
							ret = false;
						}
					}
					break;
				case 1:
					if (!splitString.equals("*")) {
						int month = Integer.parseInt(splitString);
						if (month != targetDayValue.month) {
							ret = false;
						}
					}
					break;
				}

				if (ret == false) {
					// メイン条件に一致しないので検索終了
					break;
				}
			}
		} catch (NumberFormatException e) {
			// An unparsable year or month, including an empty rule string, counts as no match.
			ret = false;
		}

		return ret;
	}
	
	/**
	 * 対象となる月の第N週のN曜日を返す
	 */
	public static Calendar getWDayAtOrderWeek(TimeZone timezone, int year, int month, int ordwk, int weekdayIndex){
		// weekdayIndex is compared with DAY_OF_WEEK, so it uses Calendar's 1 (Sunday) to 7
		// (Saturday).
		Calendar tempCalendar = (timezone != null) ? Calendar.getInstance(timezone) : Calendar.getInstance();
		Calendar limitCalendar;
		long limitDateMS;
		int bias = 1;
		int diff;
		
		tempCalendar.set(year, month, 1, 0, 0, 0);
		tempCalendar.set(Calendar.MILLISECOND, 0);

		diff = weekdayIndex - tempCalendar.get(Calendar.DAY_OF_WEEK);
		
		// A positive ordwk finds the first matching weekday on or after the 1st; zero or negative
		// finds the last one before the 1st, which lies in the previous month. Example: if the 1st
		// is a Thursday (5) and Monday (2) is asked for, diff is -3, giving the 5th for ordwk 1 or
		// three days before the 1st for ordwk -1.
		if(ordwk > 0){
			if(diff < 0){
				tempCalendar.set(Calendar.DATE, tempCalendar.get(Calendar.DATE) + 7);
			}
		}else{
			bias = -1;
			if(diff >= 0){
				tempCalendar.set(Calendar.DATE, tempCalendar.get(Calendar.DATE) - 7);
			}
		}
		
		tempCalendar.set(Calendar.DATE, tempCalendar.get(Calendar.DATE) + diff);
		limitCalendar = (timezone != null) ? Calendar.getInstance(timezone) : Calendar.getInstance();
		// The limit is the 1st of month + bias: the next month for a forward search and the
		// previous month for a backward one. Lenient Calendar wraps month -1 or 12 into the
		// adjacent year.
		limitCalendar.set(year, month + bias, 1, 0, 0, 0);
		limitCalendar.set(Calendar.MILLISECOND, 0);
		//ミリ秒に変換する
		limitDateMS = limitCalendar.getTimeInMillis();
		
		// Each pass sets DAY_OF_WEEK seven beyond its current value, which lenient Calendar
		// resolves one week later, or one week earlier when bias is -1. ordwk 0 and -1 both make
		// no passes.
		int loopSize = Math.abs(ordwk);
		for(int iCount = 1; iCount < loopSize; iCount++){
			tempCalendar.set(Calendar.DAY_OF_WEEK, tempCalendar.get(Calendar.DAY_OF_WEEK) + (bias * 7));
		}
		
		// A result that ran past the month boundary returns null, for example ordwk 5 in a month
		// with only four such weekdays.
		if(ordwk > 0){
			if(tempCalendar.getTimeInMillis() >= limitDateMS){
				tempCalendar = null;
			}
		}else{
			if(tempCalendar.getTimeInMillis() < limitDateMS){
				tempCalendar = null;
			}
		}

		return tempCalendar;
	}
	
	/**
	 * Uses the default time zone.
	 */
	public static Calendar getWDayAtOrderWeek(int year, int month, int ordwk, int weekdayIndex){
		return getWDayAtOrderWeek(null, year, month, ordwk, weekdayIndex);
	}
	
	/**
	 * 日付を文字列に変換する
	 * 
	 * @param dateCalendar
	 * 変換する日付
	 */
	public static String getDateString(Calendar dateCalendar, DateFormats formats){
		Calendar todayCalendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat();
		String ret;
		
		// The today pattern applies only when both the year and the day of year match the current
		// date; otherwise thisYear is used for the current year and otherYear for any other year.
		if(todayCalendar.get(Calendar.YEAR) == dateCalendar.get(Calendar.YEAR)){
			// 今年のカレンダーなので日付表示 or 時間表示
			if(todayCalendar.get(Calendar.DAY_OF_YEAR) == dateCalendar.get(Calendar.DAY_OF_YEAR)){
				// 同じ日
				formatter.applyPattern(formats.today);
			}else{
				//違う日
				formatter.applyPattern(formats.thisYear);
			}
		}else{
			// 違う年なので年も出す
			formatter.applyPattern(formats.otherYear);
		}
		
		ret = formatter.format(dateCalendar.getTime());
		
		return ret;
	}
	
	/**
	 * Patterns for SimpleDateFormat; the defaults show the time for today, month/day for this year
	 * and year/month/day otherwise.
	 */
	public static class DateFormats{
		public String today = "H:mm";
		public String thisYear = "M/d";
		public String otherYear = "yyyy/M/d";
		
		public DateFormats(){}
		public DateFormats(String format){
			// One pattern is used for all three cases.
			otherYear = thisYear = today = format;
		}
		public DateFormats(String todayFormat, String thisYearFormat, String otherYearFormat){
			today = todayFormat;
			thisYear = thisYearFormat;
			otherYear = otherYearFormat;
		}
	}
}
