/*
 * A read-only window that shows one calendar event. The calendar spinner is bound to the given
 * calendars adapter and selection, and the title, location, start and end fields are filled from
 * the event cursor row at eventsIndex. When Common.isSupportCalendar() is false, the constructor
 * only hides the window and builds no content.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.adapter.CommonCursorAdapter;
import jp.co.dalteza.droidsearch.adapter.ScheduleItemAdapters;
import jp.co.dalteza.window.AbstractWindow;

@TargetApi(14)
public class ScheduleItemWindow extends AbstractWindow {

    public ScheduleItemWindow(Context context, boolean isEditable, CommonCursorAdapter calendarsAdapter, int calendarsIndex, CommonCursorAdapter eventsAdapter, int eventsIndex) {
        super(context);

        if (!Common.isSupportCalendar()) {
            hide();
        } else {
            setTitle(R.string.schedule_str);
            setShowButtonType(Show_Button_Close);
            setButtonText(-1, R.string.close_str);

            ViewGroup frame = getWindowFrame();
            // Inflated without attaching, so it can be added at the end with a height taken from a
            // dimension resource instead of the layout's own height.
            View contentsView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.schedule, frame, false);

            // The adapter item is cast to a Cursor, and every field below reads from that row by
            // column name.
            Cursor curEvent = (Cursor) eventsAdapter.getItem(eventsIndex);
            Spinner spnrAccountType = (Spinner) contentsView.findViewById(R.id.spnrAccountType);
            spnrAccountType.setAdapter(calendarsAdapter);
            spnrAccountType.setSelection(calendarsIndex);

            EditText edtTitle = (EditText) contentsView.findViewById(R.id.edtTitle);
            edtTitle.setText(curEvent.getString(curEvent.getColumnIndex(Events.TITLE)));

            EditText edtLocation = (EditText) contentsView.findViewById(R.id.edtLocation);
            edtLocation.setText(curEvent.getString(curEvent.getColumnIndex(Events.EVENT_LOCATION)));

            EditText edtStartDatetime = (EditText) contentsView.findViewById(R.id.edtStartDatetime);
            // DTSTART and DTEND are written as the column's stored text, with no date formatting.
            edtStartDatetime.setText(curEvent.getString(curEvent.getColumnIndex(Events.DTSTART)));

            EditText edtEndDatetime = (EditText) contentsView.findViewById(R.id.edtEndDatetime);
            edtEndDatetime.setText(curEvent.getString(curEvent.getColumnIndex(Events.DTEND)));

            Spinner spnrTimezone = (Spinner) contentsView.findViewById(R.id.spnrTimezone);
            // The timezone spinner gets an adapter but no selection, so it shows the adapter's
            // first entry.
            spnrTimezone.setAdapter(ScheduleItemAdapters.getTimezoneAdapter(context));

            // The height comes from a dimension resource.
            frame.addView(contentsView, ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.ScheduleItemWindowHeight));
        }
    }

    @Override
    protected void selectButton(int which) {
        // The Close button, and any other button id, just hides the window.
        hide();
    }

}
