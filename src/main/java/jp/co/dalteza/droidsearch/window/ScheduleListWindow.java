/*
 * Shows the events of one calendar account in a window with two tabs: a month grid that marks each
 * day holding an event, and an expandable list of that month's events. The constructor starts a
 * worker thread that loads the calendar accounts, and a step posted back to the main thread fills
 * the account spinner. A spinner selection or a month button runs CreateEventsCursorRunnable on a
 * new thread. It queries the events between the first moments of the shown and the following
 * month, then posts back to swap mEventsAdapter and rebuild the current tab through onTabChanged.
 * Which screens are visible is kept as bit flags in mWindowState and applied by changeWindow, and
 * a visible progress bar blocks clicks and reloads.
 */
package jp.co.dalteza.droidsearch.window;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.co.dalteza.droidsearch.Common;
import jp.co.dalteza.droidsearch.R;
import jp.co.dalteza.droidsearch.adapter.AbstractCommonAdapter.CommonAdapterCallback;
import jp.co.dalteza.droidsearch.adapter.CommonArrayAdapter;
import jp.co.dalteza.droidsearch.adapter.CommonCursorAdapter;
import jp.co.dalteza.droidsearch.adapter.EventsCursorAdapter;
import jp.co.dalteza.util.LogUtil;
import jp.co.dalteza.view.DailyCalendarView;
import jp.co.dalteza.view.MonthlyCalendarView;
import jp.co.dalteza.view.WeeklyCalendarView;
import jp.co.dalteza.window.AbstractWindow;

@TargetApi(14)
public class ScheduleListWindow extends AbstractWindow implements OnTabChangeListener, OnItemSelectedListener, OnItemClickListener {
    /**
     * Its hashCode is the tag key under which event row views store their index into
     * mEventsAdapter.
     */
    private static final String EventIndexTag = "event_index_tag";
    /**
     * Its hashCode is the tag key under which each day marker stores its Calendar;
     * mScheduleClickListener reads it back with the same key.
     */
    private static final String TagScheduleDate = "tag_schedule_date";
    /**
     * The screen flags are distinct single bits (1, 8, 64 and 512), so several can be OR'ed into
     * mWindowState at once; Init is the empty set. changeWindow shows only the highest of them, in
     * the order detail, day list, to-do list, calendar.
     */
    private static final int WindowState_Init = 0;
    private static final int WindowState_ShowCalendar = 1;
    private static final int WindowState_ShowDailyTodoList = 1 << 6;
    private static final int WindowState_ShowTodoList = 1 << 3;
    private static final int WindowState_ShowTodoDetail = 1 << 9;
    /**
     * Indexed by tab position in the same order as TabWindowStates and mTabChangedRunnables;
     * onTabChanged uses the position of the tab name in ScheduleShowTypeArray as the index into
     * all three.
     */
    private static final int[] ScheduleLayoutResIds = new int[]{
            R.layout.schedule_calendar,
            R.layout.schedule_todolist,
    };
    private static final int[] TabWindowStates = new int[]{
            WindowState_ShowCalendar,
            WindowState_ShowTodoList,
    };
    /**
     * Holds the tab host and the account spinner; changeWindow shows or hides it for both the
     * calendar and the to-do list states.
     */
    private LinearLayout mScheduleListRoot;
    private FrameLayout mTabContentLayout;
    private ProgressBar mProgressBar;
    /**
     * One slot per tab, filled on the tab's first selection in onTabChanged and re-attached from
     * here on later selections.
     */
    private ViewGroup[] mTabLayout;
    private TabHost mTabHost;
    private String[] mTabNameArray;
    private Spinner mAccountsSpinner;
    /**
     * Loaded once on the first marker and shared by every marker view.
     */
    private Drawable mExistScheduleDrawable;
    /**
     * Looked up lazily inside changeWindow the first time the detail flag is shown or hidden.
     */
    private View mScheduleDetailView;
    /**
     * Looked up lazily inside changeWindow the first time the day-list flag is shown or hidden.
     */
    private View mSelectedScheduleList;
    /**
     * Bound to the main looper; both worker runnables post their view updates through it.
     */
    private Handler mHandler;
    private CommonCursorAdapter mCalendarAdapter;
    private EventsCursorAdapter mEventsAdapter;
    /**
     * Created on the first day click and reused; its items are Integer positions into
     * mEventsAdapter, not event rows.
     */
    private CommonArrayAdapter mSelectedScheduleAdapter;
    /**
     * A single instance is started on a new Thread for every load, so its fields keep the month
     * range and account index between loads.
     */
    private CreateCalendarCursorRunnable mCreateCalendarCursorRunnable = new CreateCalendarCursorRunnable();
    private CreateEventsCursorRunnable mCreateEventsCursorRunnable = new CreateEventsCursorRunnable();
    /*
     * Tab起動時に使用するクラス
     */
    private Runnable[] mTabChangedRunnables = new Runnable[]{
            new TabCalendarRunnable(),
            new TabToDoListRunnable(),
    };
    /*
     * カレンダー画面の予定参照用の配列（key=日＆value=予定のposition）
     */
    private SparseArray<ArrayList<Integer>> mDatePositionArray;
    /**
     * Marker views currently attached to the month grid; removeAllDateItems moves them to
     * mUnusedViewList for reuse.
     */
    private ArrayList<View> mUsedViewList = new ArrayList<View>();
    private ArrayList<View> mUnusedViewList = new ArrayList<View>();
    /**
     * Bitwise OR of the WindowState_* flags for the screens currently open.
     */
    private int mWindowState = WindowState_Init;
    /*
     * カレンダーの日付をクリックした時のリスナークラス
     */
    private OnClickListener mScheduleClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Ignored while a day list is already open, so a second marker tap cannot stack
            // another list.
            if ((mWindowState & WindowState_ShowDailyTodoList) == 0) {
                // 日毎の予定リスト表示
                Calendar tempCalendar = (Calendar) view.getTag(TagScheduleDate.hashCode());
                // The marker's date is looked up by day of month only, which matches how
                // createDatePositionIndexArray keyed the array for the month now shown.
                ArrayList<Integer> positionArray = mDatePositionArray.get(tempCalendar.get(Calendar.DATE));
                SimpleDateFormat sdFormat = new SimpleDateFormat(mContext.getString(R.string.date_format));

                // Java evaluates arguments left to right, so the first argument is the state
                // before the OR and the second the state after it, e.g. 1 and 65 when the calendar
                // is open.
                changeWindow(mWindowState, mWindowState |= WindowState_ShowDailyTodoList, sdFormat.format(tempCalendar.getTime()));

                // 予定リストの設定
                ExpandableListView selectedScheduleListView = (ExpandableListView) mSelectedScheduleList.findViewById(R.id.elvSelectedScheduleList);

                selectedScheduleListView.setOnItemClickListener(ScheduleListWindow.this);
                if (mSelectedScheduleAdapter == null) {
                    mSelectedScheduleAdapter = new CommonArrayAdapter(mContext, mSelectedScheduleCallback);
                }
                // The positions refer to rows of the current mEventsAdapter;
                // mSelectedScheduleCallback turns them back into event rows.
                mSelectedScheduleAdapter.updateArray(positionArray);
                selectedScheduleListView.setAdapter((ExpandableListAdapter) mSelectedScheduleAdapter);
            }
        }
    };
    private CommonAdapterCallback mCalendarsCallback = new CommonAdapterCallback() {
        @Override
        public void onDatabaseChange(Object selfObject, boolean selfChange) {
            // nothing to do
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // The adapter item is cast to a Cursor and read directly, so getItem must return the
            // calendar cursor placed on row index.
            Cursor cursor = (Cursor) mCalendarAdapter.getItem(index);
            TextView ret = null;

            // A recycled view is reused only when it is a TextView; any other view type gets a new
            // one.
            if ((convertView != null) && (convertView instanceof TextView)) {
                ret = (TextView) convertView;
            } else {
                ret = new TextView(mContext);
            }
            // The spinner text is the calendar's display name column.
            ret.setText(cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)));

            return ret;
        }
    };
    private CommonAdapterCallback mEventsCallback = new CommonAdapterCallback() {
        @Override
        public void onDatabaseChange(Object selfObject, boolean selfChange) {
            // nothing to do
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            TextView ret = null;

            if ((convertView != null) && (convertView instanceof TextView)) {
                ret = (TextView) convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                // Inflated against the parent without attaching, so the list attaches the row
                // itself with the parent's layout params.
                ret = (TextView) inflater.inflate(R.layout.schedule_item_adapter_item, parent, false);
            }

            Cursor eventCursor = (Cursor) mEventsAdapter.getItem(index);

            ret.setText(eventCursor.getString(eventCursor.getColumnIndex(Events.TITLE)));
            // Stores the event index under the EventIndexTag key so the row can be traced back to
            // its mEventsAdapter position.
            ret.setTag(EventIndexTag.hashCode(), Integer.valueOf(index));

            return ret;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The group row is the plain title row plus a left indent; the padding is set on every
            // call, so a recycled row always ends up with the same indent.
            View ret = getView(groupPosition, convertView, parent);

            ret.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.ScheduleGroupIndent), ret.getPaddingTop(), ret.getPaddingRight(), ret.getPaddingBottom());

            return ret;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // childPosition is not used: the child row shows location and start and end time of
            // the group's event.
            LinearLayout ret = null;

            if ((convertView != null) && (convertView instanceof LinearLayout)) {
                ret = (LinearLayout) convertView;
            } else {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
                ret = (LinearLayout) inflater.inflate(R.layout.schedule_simple, parent, false);
            }

            Cursor eventCursor = (Cursor) mEventsAdapter.getItem(groupPosition);
            // Start and end times are shown in the event's own time zone column rather than the
            // device default.
            TimeZone eventTimezone = TimeZone.getTimeZone(eventCursor.getString(eventCursor.getColumnIndex(Events.EVENT_TIMEZONE)));

            // location
            String locationStr = eventCursor.getString(eventCursor.getColumnIndex(Events.EVENT_LOCATION));
            // The location line is hidden when the column is null or empty, so a recycled row does
            // not keep an old location.
            if (locationStr != null && locationStr.length() > 0) {
                ((TextView) ret.findViewById(R.id.edtLocation)).setText(locationStr);
                ret.findViewById(R.id.llLocation).setVisibility(View.VISIBLE);
            } else {
                ret.findViewById(R.id.llLocation).setVisibility(View.GONE);
            }

            Calendar tempCalendar;
            if (eventTimezone != null) {
                tempCalendar = Calendar.getInstance(eventTimezone);
            } else {
                tempCalendar = Calendar.getInstance();
            }
            SimpleDateFormat sdFormat = new SimpleDateFormat(mContext.getString(R.string.datetime_format));
            String tempDateStr;

            // event start date
            try {
                // The time columns are read as strings and parsed as epoch milliseconds; a null or
                // non-numeric value throws NumberFormatException, which hides that line instead.
                tempCalendar.setTimeInMillis(Long.parseLong(eventCursor.getString(eventCursor.getColumnIndex(Events.DTSTART))));
                tempDateStr = sdFormat.format(tempCalendar.getTime());
                ((TextView) ret.findViewById(R.id.edtStartDatetime)).setText(tempDateStr);
                ret.findViewById(R.id.llStartDatetime).setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                ret.findViewById(R.id.llStartDatetime).setVisibility(View.GONE);
            }

            // event end date
            try {
                // Reuses the same Calendar as the start time; setTimeInMillis replaces the earlier
                // value fully.
                tempCalendar.setTimeInMillis(Long.parseLong(eventCursor.getString(eventCursor.getColumnIndex(Events.DTEND))));
                tempDateStr = sdFormat.format(tempCalendar.getTime());
                ((TextView) ret.findViewById(R.id.edtEndDatetime)).setText(tempDateStr);
                ret.findViewById(R.id.llEndDatetime).setVisibility(View.VISIBLE);
            } catch (NumberFormatException e) {
                ret.findViewById(R.id.llEndDatetime).setVisibility(View.GONE);
            }

            ret.setTag(EventIndexTag.hashCode(), Integer.valueOf(groupPosition));

            return ret;
        }
    };
    private CommonAdapterCallback mSelectedScheduleCallback = new CommonAdapterCallback() {
        @Override
        public void onDatabaseChange(Object selfObject, boolean selfChange) {
            // nothing to do
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // Each call maps the day list's item, an mEventsAdapter position, onto
            // mEventsCallback, so day and month lists draw identical rows.
            return mEventsCallback.getView((Integer) mSelectedScheduleAdapter.getItem(index), convertView, parent);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return mEventsCallback.getGroupView((Integer) mSelectedScheduleAdapter.getItem(groupPosition), isExpanded, convertView, parent);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return mEventsCallback.getChildView((Integer) mSelectedScheduleAdapter.getItem(groupPosition), childPosition, isLastChild, convertView, parent);
        }
    };
    private AdditionalWork mTabCalendarWork = new AdditionalWork() {
        @Override
        public void onAddDatePosition(int datePosition) {
            // Cloned so that setting the day leaves the shared month start of the events runnable
            // unchanged.
            Calendar tempCalendar = (Calendar) mCreateEventsCursorRunnable.eventStartDate.clone();
            tempCalendar.set(Calendar.DATE, datePosition);
            MonthlyCalendarView monthlyCalendarView = (MonthlyCalendarView) (mTabLayout[0]).findViewById(R.id.mcvScheduleCalendar);
            // A null result means the month view has no cell for that date, and no marker is
            // added.
            DailyCalendarView dailyCalendarView = monthlyCalendarView.getDailyCalendarView(tempCalendar);

            if (dailyCalendarView != null) {
                // Only a day with no items yet gets a marker, so a day with three events still
                // shows one marker.
                if (dailyCalendarView.getDateItemCount() == 0) {
                    if (mExistScheduleDrawable == null) {
                        mExistScheduleDrawable = mContext.getResources().getDrawable(R.drawable.diamond);
                    }

                    View scheduleView = null;

                    // Reuses a pooled marker before creating a new View, so repeated month loads
                    // do not keep allocating views.
                    if (mUnusedViewList.size() > 0) {
                        scheduleView = mUnusedViewList.remove(0);
                    } else {
                        scheduleView = new View(mContext);
                    }
                    scheduleView.setBackgroundDrawable(mExistScheduleDrawable);
                    // The tagged Calendar is what mScheduleClickListener uses to find the day's
                    // events and title.
                    scheduleView.setTag(TagScheduleDate.hashCode(), tempCalendar);
                    scheduleView.setOnClickListener(mScheduleClickListener);
                    dailyCalendarView.addDateItemView(scheduleView);

                    mUsedViewList.add(scheduleView);
                }
            }
        }
    };

    public ScheduleListWindow(Context context) {
        super(context);
        // Without calendar support the window is hidden at once and no view field or thread is set
        // up.
        if (!Common.isSupportCalendar()) {
            hide();
        } else {
            // 必要なViewの生成
            setTitle(R.string.schedule_str);
            setShowButtonType(Show_Button_Close);

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            ViewGroup windowFrame = getWindowFrame();

            // Inflated straight into the window frame, so all later lookups search the frame.
            inflater.inflate(R.layout.schedule_list, windowFrame);

            // 各Viewの取得
            mScheduleListRoot = (LinearLayout) windowFrame.findViewById(R.id.llScheduleList);
            mTabContentLayout = (FrameLayout) windowFrame.findViewById(R.id.frmTabContent);
            mProgressBar = (ProgressBar) windowFrame.findViewById(R.id.prgPleaseWait);

            // ボタン追加
            windowFrame.findViewById(R.id.btnPrevMonth).setOnClickListener(this);
            windowFrame.findViewById(R.id.btnThisMonth).setOnClickListener(this);
            windowFrame.findViewById(R.id.btnNextMonth).setOnClickListener(this);
            windowFrame.findViewById(R.id.btnChangeSchedule).setOnClickListener(this);

            // タブの追加
            mTabHost = (TabHost) windowFrame.findViewById(R.id.tbhScheduleList);
            // setup is needed before addTab on a TabHost taken from a layout.
            mTabHost.setup();
            mTabNameArray = context.getResources().getStringArray(R.array.ScheduleShowTypeArray);
            mTabLayout = new ViewGroup[mTabNameArray.length];

            for (int i = 0, size = mTabNameArray.length; i < size; i++) {
                TabSpec tabSpec = mTabHost.newTabSpec(mTabNameArray[i]);

                // All tabs share the frame's tab content id; onTabChanged swaps the real tab
                // layout into mTabContentLayout itself.
                tabSpec.setContent(android.R.id.tabcontent);
                tabSpec.setIndicator(mTabNameArray[i]);
                mTabHost.addTab(tabSpec);
            }

            mHandler = new Handler(context.getMainLooper());

            // Registered after the tabs are added, so the first tab becoming current inside addTab
            // does not run onTabChanged before any events are loaded.
            mTabHost.setOnTabChangedListener(this);

            // 0番目のカレンダー表示画面が読み込まれる
            mCreateCalendarCursorRunnable.accountTypeIndex = 0;
            mCreateCalendarCursorRunnable.targetTabName = mTabNameArray[0];

            LogUtil.d("ScheduleListWindow", "Construct");
            new Thread(mCreateCalendarCursorRunnable).start();
        }
    }

    @Override
    protected void selectButton(int id) {
        // 何も設定しない場合はCloseボタン扱い
        hide();
    }

    /**
     * The menu drops a hidden schedule window, so its adapters are released here.
     */
    @Override
    public void hide() {
        // Adapters are released only when they were created, so hiding from the constructor path
        // with no calendar support still works.
        super.hide();
        if (mCalendarAdapter != null) {
            mCalendarAdapter.release();
        }
        if (mEventsAdapter != null) {
            mEventsAdapter.release();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // While the progress bar is visible every click is ignored, including close, so no second
        // load starts over a running one.
        if (mProgressBar.getVisibility() == View.GONE) {
            switch (id) {
                case R.id.btnPrevMonth:
                    showProgress();
                    // setPrevMonth and setNextMonth reuse the Calendar objects set by setThisMonth
                    // and need them non-null.
                    mCreateEventsCursorRunnable.setPrevMonth();
                    new Thread(mCreateEventsCursorRunnable).start();
                    break;
                case R.id.btnThisMonth:
                    showProgress();
                    mCreateEventsCursorRunnable.setThisMonth();
                    new Thread(mCreateEventsCursorRunnable).start();
                    break;
                case R.id.btnNextMonth:
                    showProgress();
                    mCreateEventsCursorRunnable.setNextMonth();
                    new Thread(mCreateEventsCursorRunnable).start();
                    break;
                case R.id.btnChangeSchedule:
                    // The editor is launched before the window hides so mContext is still used
                    // while the window is showing.
                    launchScheduleEditor();
                    hide();
                    break;
                default:
                    // Any other id goes through the close stack in onClickForWindowState, and
                    // reaches the base class only when no inner screen was closed.
                    if (!onClickForWindowState(v)) {
                        super.onClick(v);
                    }
                    break;
            }
        }
    }

    @Override
    public void onTabChanged(String tabId) {
        LogUtil.d("ScheduleListWindow", "onTabChanged: " + tabId);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Service.LAYOUT_INFLATER_SERVICE);

        // The tab is found by comparing names, so a tab id not in mTabNameArray, such as a null
        // target name, changes nothing.
        for (int i = 0, size = mTabNameArray.length; i < size; i++) {
            if (mTabNameArray[i].equals(tabId)) {
                // Clears every other tab's flag but keeps the day-list and detail flags; the order
                // of TabWindowStates matches the tab order.
                for (int j = 0, sizeJ = TabWindowStates.length; j < sizeJ; j++) {
                    if (i != j) {
                        mWindowState = mWindowState & (~TabWindowStates[j]);
                    }
                }
                // Same left-to-right argument trick as in mScheduleClickListener: old state, then
                // state with this tab's flag added.
                changeWindow(mWindowState, mWindowState |= TabWindowStates[i], mContext.getString(R.string.schedule_str));
                mCreateCalendarCursorRunnable.targetTabName = mTabNameArray[i];
                // The previous tab's view is detached, not destroyed, since its ViewGroup stays
                // cached in mTabLayout.
                mTabContentLayout.removeAllViews();
                if (mTabLayout[i] == null) {
                    inflater.inflate(ScheduleLayoutResIds[i], mTabContentLayout, true);
                    // inflate with attach returns the parent, so the new root is taken as child 0
                    // of the just-emptied frame.
                    mTabLayout[i] = (ViewGroup) mTabContentLayout.getChildAt(0);
                } else {
                    mTabContentLayout.addView(mTabLayout[i]);
                }

                // The tab's runnable fills its views from the current mEventsAdapter and month
                // range on the main thread.
                mTabChangedRunnables[i].run();
                // Remembers the shown tab so the next events load rebuilds this tab when it
                // finishes.
                mCreateEventsCursorRunnable.targetTabName = tabId;
                break;
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A selection made while loading is dropped.
        if (mProgressBar.getVisibility() == View.GONE) {
            showProgress();
            // An account switch always returns to the current month; position is the row in the
            // calendar cursor that CreateEventsCursorRunnable reads.
            mCreateEventsCursorRunnable.setThisMonth();
            mCreateEventsCursorRunnable.accountTypeIndex = position;
            new Thread(mCreateEventsCursorRunnable).start();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // なにもしない
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int groupPosition, long id) {
        // 処理なし
    }

    private void changeWindow(int prevWindowState, int currentWindowState, String windowTitle) {
        // どの画面を表示＆非表示にするかを判定
        int hideWindow = (prevWindowState | currentWindowState);

        // Only the first matching branch runs, e.g. current 65 shows the day list and leaves flag
        // 1 in hideWindow, so the calendar root is hidden beneath it.
        if ((currentWindowState & WindowState_ShowTodoDetail) == WindowState_ShowTodoDetail) {
            if (mScheduleDetailView == null) {
                mScheduleDetailView = getWindowFrame().findViewById(R.id.scrScheduleDetail);
            }
            mScheduleDetailView.setVisibility(View.VISIBLE);
            hideWindow = (hideWindow & ~WindowState_ShowTodoDetail);
        } else if ((currentWindowState & WindowState_ShowDailyTodoList) == WindowState_ShowDailyTodoList) {
            if (mSelectedScheduleList == null) {
                mSelectedScheduleList = getWindowFrame().findViewById(R.id.llSelectedScheduleList);
            }
            mSelectedScheduleList.setVisibility(View.VISIBLE);
            hideWindow = (hideWindow & ~WindowState_ShowDailyTodoList);
        } else if ((currentWindowState & WindowState_ShowTodoList) == WindowState_ShowTodoList) {
            mScheduleListRoot.setVisibility(View.VISIBLE);
            hideWindow = (hideWindow & ~WindowState_ShowTodoList);
        } else if ((currentWindowState & WindowState_ShowCalendar) == WindowState_ShowCalendar) {
            mScheduleListRoot.setVisibility(View.VISIBLE);
            hideWindow = (hideWindow & ~WindowState_ShowCalendar);
        }

        // タイトルの表示
        if (windowTitle != null) {
            setTitle(windowTitle);
        } else {
            setTitle(mContext.getString(R.string.schedule_str));
        }

        // 表示しない画面を非表示にする
        if (hideWindow > 0) {
            if ((hideWindow & WindowState_ShowTodoDetail) == WindowState_ShowTodoDetail) {
                if (mScheduleDetailView == null) {
                    mScheduleDetailView = getWindowFrame().findViewById(R.id.scrScheduleDetail);
                }
                mScheduleDetailView.setVisibility(View.GONE);
            }
            if ((hideWindow & WindowState_ShowDailyTodoList) == WindowState_ShowDailyTodoList) {
                if (mSelectedScheduleList == null) {
                    mSelectedScheduleList = getWindowFrame().findViewById(R.id.llSelectedScheduleList);
                }
                mSelectedScheduleList.setVisibility(View.GONE);
            }
            if ((hideWindow & WindowState_ShowTodoList) == WindowState_ShowTodoList) {
                // Calendar and to-do list share mScheduleListRoot, so one flag being dropped hides
                // it only when the other is not still current.
                if ((currentWindowState & WindowState_ShowCalendar) != WindowState_ShowCalendar) {
                    mScheduleListRoot.setVisibility(View.GONE);
                }
            }
            if ((hideWindow & WindowState_ShowCalendar) == WindowState_ShowCalendar) {
                if ((currentWindowState & WindowState_ShowTodoList) != WindowState_ShowTodoList) {
                    mScheduleListRoot.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 予定の閲覧・編集Activityを起動します
     */
    private void launchScheduleEditor() {
        // カレンダのActivityを呼び出す
        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_EDIT);
        // NEW_TASK is needed because mContext is used to start an Activity outside an Activity
        // task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setType("vnd.android.cursor.item/event");
        mContext.startActivity(intent);

        // キーガード中の場合はその旨を通知
        KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Service.KEYGUARD_SERVICE);

        // When input is restricted by the keyguard the editor cannot be used yet, so the listener
        // is told to show a message.
        if (keyguardManager.inKeyguardRestrictedInputMode() && (mOnNotifyMessageListener != null)) {
            mOnNotifyMessageListener.onNotifyMessage(this, MessageType_Normal, mContext.getString(R.string.please_release_keyguard));
        }
    }

    private void showProgress() {
        LogUtil.d("ScheduleListWindow", "showProgress");
        mProgressBar.setVisibility(View.VISIBLE);
        // Raised to the top of its parent's drawing order so it shows above the tab content.
        mProgressBar.bringToFront();
    }

    private void hideProgress() {
        LogUtil.d("ScheduleListWindow", "hideProgress");
        mProgressBar.setVisibility(View.GONE);
        // A root hidden by closing the calendar or to-do screen is shown again with the first tab
        // selected when a load finishes.
        if (mScheduleListRoot.getVisibility() == View.GONE) {
            mScheduleListRoot.setVisibility(View.VISIBLE);
            mTabHost.setCurrentTab(0);
        }
    }

    /**
     * ボタンクリック処理
     *
     * @param v クリック時のView
     * @return 処理を行った場合はtrue。処理を行っていない場合はfalse
     */
    private boolean onClickForWindowState(View v) {
        // Only closing the detail or day list counts as consumed; closing the calendar or to-do
        // flag still returns false so onClick passes the click to the base class.
        boolean consumed = false;

        switch (v.getId()) {
            case R.id.Evl_ButtonClose:
                if ((mWindowState & WindowState_ShowTodoDetail) == WindowState_ShowTodoDetail) {
                    changeWindow(mWindowState, (mWindowState &= (~WindowState_ShowTodoDetail)), null);
                    consumed = true;
                } else if ((mWindowState & WindowState_ShowDailyTodoList) == WindowState_ShowDailyTodoList) {
                    changeWindow(mWindowState, (mWindowState &= (~WindowState_ShowDailyTodoList)), null);
                    consumed = true;
                } else if ((mWindowState & WindowState_ShowCalendar) == WindowState_ShowCalendar) {
                    // Clearing the tab flag leaves no screen to show, e.g. changeWindow(1, 0)
                    // hides the root.
                    changeWindow(mWindowState, (mWindowState &= (~WindowState_ShowCalendar)), null);
                } else if ((mWindowState & WindowState_ShowTodoList) == WindowState_ShowTodoList) {
                    changeWindow(mWindowState, (mWindowState &= (~WindowState_ShowTodoList)), null);
                }
                break;
        }

        return consumed;
    }

    /**
     * 必要に応じてcallbackを行いながら、日付と予定のpositionの対応を調べるためのSparseArrayを返します。<br>
     * この処理中にカレンダを構成するためのView群も生成しています。
     *
     * @param callback 日付に予定を登録する度に呼び出される処理（null可）
     * @return key=日＆value=予定のposition
     */
    private SparseArray<ArrayList<Integer>> createDatePositionIndexArray(AdditionalWork callback) {
        Calendar tempCalendar = Calendar.getInstance();
        Cursor tempCursor = null;
        String dtstartStr = null;
        String dtendStr = null;
        ArrayList<Integer> tempPositionArray = null;
        int dtstartDayOfMonth = 0;
        int dtendDayOfMonth = 0;
        int dtstartColumnIndex = -1;
        int dtendColumnIndex = -1;
        SparseArray<ArrayList<Integer>> ret = new SparseArray<ArrayList<Integer>>();
        // Times outside the shown month are clamped to its first or last moment.
        long rangeStartMS = mCreateEventsCursorRunnable.eventStartDate.getTimeInMillis();
        // One millisecond is taken off because the end is the first moment of the next month: an
        // event ending at that midnight then counts on the last day, not on day 1.
        long rangeEndMS = mCreateEventsCursorRunnable.eventEndDate.getTimeInMillis() - 1;

        for (int i = 0, size = mEventsAdapter.getCount(); i < size; i++) {
            tempCursor = (Cursor) mEventsAdapter.getItem(i);
            // Column indices are read once from the first row, since every row of the cursor has
            // the same columns.
            if ((dtstartColumnIndex < 0) && (dtendColumnIndex < 0)) {
                dtstartColumnIndex = tempCursor.getColumnIndex(Events.DTSTART);
                dtendColumnIndex = tempCursor.getColumnIndex(Events.DTEND);
            }

            // 開始日の予定として登録する
            dtstartStr = tempCursor.getString(dtstartColumnIndex);
            try {
                // Clamping keeps the day inside the shown month, e.g. an event that began last
                // month maps to day 1 here.
                tempCalendar.setTimeInMillis(Math.min(Math.max(Long.parseLong(dtstartStr), rangeStartMS), rangeEndMS));
                dtstartDayOfMonth = tempCalendar.get(Calendar.DATE);

                tempPositionArray = ret.get(dtstartDayOfMonth);
                if (tempPositionArray == null) {
                    tempPositionArray = new ArrayList<Integer>();
                    ret.put(dtstartDayOfMonth, tempPositionArray);
                }
                tempPositionArray.add(i);
                if (callback != null) {
                    callback.onAddDatePosition(dtstartDayOfMonth);
                }
            } catch (NumberFormatException e) {
                // A missing or non-numeric start gives day 0, so a parsable end on day 4 later
                // fills days 1 to 3 through the loop below.
                dtstartDayOfMonth = 0;
            }

            // 開始日から、終了日を確認する
            dtendStr = tempCursor.getString(dtendColumnIndex);
            try {
                tempCalendar.setTimeInMillis(Math.min(Math.max(Long.parseLong(dtendStr), rangeStartMS), rangeEndMS));
                dtendDayOfMonth = tempCalendar.get(Calendar.DATE);

                // An end on the start day is not registered twice; an unparsable end leaves day 0
                // and registers nothing.
                if (dtstartDayOfMonth != dtendDayOfMonth) {
                    // 開始日と終了日が異なるので終了日の予定としても登録する
                    tempPositionArray = ret.get(dtendDayOfMonth);
                    if (tempPositionArray == null) {
                        tempPositionArray = new ArrayList<Integer>();
                        ret.put(dtendDayOfMonth, tempPositionArray);
                    }
                    tempPositionArray.add(i);
                    if (callback != null) {
                        callback.onAddDatePosition(dtendDayOfMonth);
                    }
                }
            } catch (NumberFormatException e) {
                dtendDayOfMonth = 0;
            }

            // 開始日と終了日の間の日にも予定を登録していく
            int difDay = dtendDayOfMonth - dtstartDayOfMonth - 1;

            // Fills the days strictly between start and end, e.g. start 3 and end 6 give difDay 2
            // and register days 5 and 4; a negative or zero difDay adds nothing.
            while (difDay > 0) {
                tempCalendar.set(Calendar.DATE, dtstartDayOfMonth + difDay);
                tempPositionArray = ret.get(dtstartDayOfMonth + difDay);
                if (tempPositionArray == null) {
                    tempPositionArray = new ArrayList<Integer>();
                    ret.put(dtstartDayOfMonth + difDay, tempPositionArray);
                }

                tempPositionArray.add(i);
                if (callback != null) {
                    callback.onAddDatePosition(dtstartDayOfMonth + difDay);
                }

                difDay--;
            }
        }

        return ret;
    }

    private int getFirstPosition() {
        // The to-do list always starts scrolled to its first group.
        return 0;
    }

    /**
     * MonthlyCalendarViewに追加したスケジュール項目を削除します
     *
     * @param monthView 対象のMonthlyCalendarView（null可）
     */
    private void removeAllDateItems(MonthlyCalendarView monthView) {
        // With a null view nothing is removed and the used markers are not returned to the pool.
        if (monthView != null) {
            for (WeeklyCalendarView wkCalendarView : monthView.getAllWeeklyCalendarViews()) {
                for (DailyCalendarView dyCalendarView : wkCalendarView.getAllDailyCalendarViews()) {
                    dyCalendarView.removeAllDateItemViews();
                }
            }
            mUnusedViewList.addAll(mUsedViewList);
            mUsedViewList.clear();
        }
    }

    /*
     * カレンダーの描画を行う動作のクラス
     */
    private class TabCalendarRunnable implements Runnable {
        @Override
        public void run() { // オーバーライドしたrun()メソッド
            LogUtil.d("ScheduleListWindow", "TabCalendarRunnable.run");
            // Clears the old markers, points the grid at the month start, then rebuilds the day
            // index; markers are added through mTabCalendarWork while that index is built.
            MonthlyCalendarView scheduleCalendar = (MonthlyCalendarView) mTabLayout[0].findViewById(R.id.mcvScheduleCalendar);

            // 既存View群の削除
            removeAllDateItems(scheduleCalendar);

            // 対象の月を設定
            scheduleCalendar.setMonth(mCreateEventsCursorRunnable.eventStartDate);

            // 予定のある日の位置を保持する配列の作成
            SparseArray<ArrayList<Integer>> datePositionArray = createDatePositionIndexArray(mTabCalendarWork);
            // 予定参照用の配列を保持
            mDatePositionArray = datePositionArray;
        }
    }

    /**
     * 予定リスト画面の動作を行うクラス
     *
     */
    private class TabToDoListRunnable implements Runnable {
        @Override
        public void run() {
            // Assumes tab 1's layout is already inflated, which onTabChanged guarantees before
            // running this.
            View tabContent = mTabLayout[1];

            // 月の焼付を行う
            TextView monthTextView = (TextView) tabContent.findViewById(R.id.tvYearMonth);
            SimpleDateFormat sdFormat = new SimpleDateFormat(mContext.getString(R.string.month_date_format));
            String tempDateStr;

            try {
                // The month label comes from the shared month start of the events runnable.
                tempDateStr = sdFormat.format(mCreateEventsCursorRunnable.eventStartDate.getTime());
                monthTextView.setText(tempDateStr);
            } catch (NumberFormatException e) {
                monthTextView.setVisibility(View.GONE);
            }

            // 予定リストの焼付を行う
            ExpandableListView todoListView = (ExpandableListView) tabContent.findViewById(R.id.elvToDoList);

            // The to-do list shows every event of the month directly through mEventsAdapter.
            todoListView.setAdapter((ExpandableListAdapter) mEventsAdapter);
            todoListView.setSelection(getFirstPosition());
            todoListView.setOnItemClickListener(ScheduleListWindow.this);
        }
    }

    private class CreateEventsCursorRunnable implements Runnable {
        /**
         * Row of the calendar cursor whose _ID limits the events query; set from the spinner
         * position.
         */
        public int accountTypeIndex = 0;
        /**
         * Tab name handed to onTabChanged when a load finishes.
         */
        public String targetTabName = null;
        /**
         * First moment of the shown month; eventEndDate is the first moment of the following
         * month, so the range is half open.
         */
        public Calendar eventStartDate = null;
        public Calendar eventEndDate = null;

        public void setThisMonth() {
            eventStartDate = Calendar.getInstance();
            eventEndDate = Calendar.getInstance();

            eventStartDate.set(eventStartDate.get(Calendar.YEAR), eventStartDate.get(Calendar.MONTH), 1, 0, 0, 0);
            eventStartDate.set(Calendar.MILLISECOND, 0);
            // Month index 11 plus 1 is 12, which the lenient Calendar rolls into January of the
            // next year.
            eventEndDate.set(eventEndDate.get(Calendar.YEAR), (eventEndDate.get(Calendar.MONTH) + 1), 1, 0, 0, 0);
            eventEndDate.set(Calendar.MILLISECOND, 0);
        }

        public void setPrevMonth() {
            // The two Calendar objects swap roles: the old start becomes the new end, and the old
            // end object is reused as the new start.
            Calendar tempCalendar = eventEndDate;

            eventEndDate = eventStartDate;
            eventStartDate = tempCalendar;
            // This set call leaves hour, minute, second and millisecond as they were, which are
            // zero from setThisMonth, so the new start is midnight; month -1 rolls back to
            // December of the previous year.
            eventStartDate.set(eventEndDate.get(Calendar.YEAR), (eventEndDate.get(Calendar.MONTH) - 1), 1);
        }

        public void setNextMonth() {
            Calendar tempCalendar = eventStartDate;

            eventStartDate = eventEndDate;
            eventEndDate = tempCalendar;
            // Mirrors setPrevMonth: the old end becomes the start, and the old start object is
            // moved one month past it.
            eventEndDate.set(eventStartDate.get(Calendar.YEAR), (eventStartDate.get(Calendar.MONTH) + 1), 1);
        }

        @Override
        public void run() {
            LogUtil.d("ScheduleListWindow", "CreateEventsCursorRunnable.run");
            // Runs on a worker thread and needs mCalendarAdapter from a finished calendar load.
            Cursor calendarCursor = (Cursor) mCalendarAdapter.getItem(accountTypeIndex);

            String calendarId = calendarCursor.getString(calendarCursor.getColumnIndex(CalendarContract.Calendars._ID));
            final EventsCursorAdapter tempEventsAdapter = new EventsCursorAdapter(mContext, mEventsCallback);

            // The recurrence span handed to the adapter is the month length in milliseconds,
            // starting at the month's first moment.
            tempEventsAdapter.setMaxRecurrenceTermMS(eventEndDate.getTimeInMillis() - eventStartDate.getTimeInMillis());
            tempEventsAdapter.setRecurrenceStartMS(eventStartDate.getTimeInMillis());

            ArrayList<String> eventSelectArgs = new ArrayList<String>();
            StringBuilder eventSelection = new StringBuilder();

            eventSelection.append(Events.CALENDAR_ID).append("=?");
            eventSelectArgs.add(calendarId);

            // The resulting clause is CALENDAR_ID=? AND ((DTSTART>=? AND DTSTART<?) OR (DTEND>=?
            // AND DTEND<?) OR (DTSTART<=? AND RRULE is not null) OR (DTSTART<? AND DTEND>=?)). The
            // args list must grow in that placeholder order: id, start, end, start, end, end, start,
            // end.
            if ((eventStartDate != null) || (eventEndDate != null)) {// 取得する予定の期間が指定されている場合
                eventSelection.append(" AND (");

                // Epoch milliseconds are passed as string arguments bound to the ? placeholders.
                String eventStartStr = String.valueOf(eventStartDate.getTimeInMillis());
                String eventEndStr = String.valueOf(eventEndDate.getTimeInMillis());

                // 予定の開始時刻が取得する期間内に存在している
                if (eventStartDate != null) {
                    eventSelectArgs.add(eventStartStr);
                    eventSelectArgs.add(eventEndStr);
                    eventSelection.append("(").append(Events.DTSTART).append(">=?").append(" AND ").append(Events.DTSTART).append("<?)");

                    if (eventEndDate != null) {
                        eventSelection.append(" OR ");
                    }
                }
                // 予定の終了時刻が取得する期間内に存在している
                if (eventEndDate != null) {
                    eventSelectArgs.add(eventStartStr);
                    eventSelectArgs.add(eventEndStr);
                    eventSelection.append("(").append(Events.DTEND).append(">=?").append(" AND ").append(Events.DTEND).append("<?)");
                }
                // 繰り返し予定の開始時刻が取得する期間より以前から繰り返し条件が設定されているものも含む
                if (eventEndDate != null) {
                    eventSelection.append(" OR ");
                    eventSelectArgs.add(eventEndStr);
                    eventSelection.append("(").append(Events.DTSTART).append("<=?").append(" AND ").append(Events.RRULE).append(" is not null)");
                }
                // Events that start before the period and end after it
                if ((eventStartDate != null) && (eventEndDate != null)) {
                    eventSelection.append(" OR ");
                    eventSelectArgs.add(eventStartStr);
                    eventSelectArgs.add(eventEndStr);
                    eventSelection.append("(").append(Events.DTSTART).append("<?").append(" AND ").append(Events.DTEND).append(">=?)");
                }

                eventSelection.append(")");
            }

            // Sorted by start time so both lists and the day index run in chronological order.
            tempEventsAdapter.query(CalendarContract.Events.CONTENT_URI, null, eventSelection.toString(), eventSelectArgs.toArray(new String[0]), Events.DTSTART + " ASC");

            // All view work after the query is posted to the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d("ScheduleListWindow", "CreateEventsCursorRunnable.run$run");
                    // Null when the calendar layout is not in the tab host's tree, e.g. while the
                    // to-do tab is shown; then the grid is rebuilt later when its tab is chosen.
                    MonthlyCalendarView monthlyCalendarView = (MonthlyCalendarView) mTabHost.findViewById(R.id.mcvScheduleCalendar);

                    if (monthlyCalendarView != null) {
                        removeAllDateItems(monthlyCalendarView);
                        monthlyCalendarView.setMonth(eventStartDate);
                    }

                    EventsCursorAdapter oldEventsAdapter = mEventsAdapter;
                    // Swapped before onTabChanged runs, so the rebuilt tab and its day index read
                    // the newly loaded month.
                    mEventsAdapter = tempEventsAdapter;

                    // タブの更新を通知
                    onTabChanged(targetTabName);
                    // The replaced month is released once the tab shows the new one.
                    if (oldEventsAdapter != null) {
                        oldEventsAdapter.release();
                    }

                    // Hiding the progress bar last re-enables clicks and spinner selections only
                    // after the new month is shown.
                    hideProgress();
                }
            });
        }
    }

    private class CreateCalendarCursorRunnable implements Runnable {
        public int accountTypeIndex = 0;
        public String targetTabName = null;

        @Override
        public void run() {
            LogUtil.d("ScheduleListWindow", "CreateCalendarCursorRunnable.run");
            // The adapter is created and queried on the worker thread; the spinner only gets it in
            // the posted step.
            mCalendarAdapter = new CommonCursorAdapter(mContext, mCalendarsCallback);
            // Only calendars whose account type equals the literal argument are listed.
            mCalendarAdapter.query(CalendarContract.Calendars.CONTENT_URI, null, CalendarContract.Calendars.ACCOUNT_TYPE + "=?", new String[]{
                    "com.google",
            }, null);

            int size = mCalendarAdapter.getCount();

            LogUtil.d("ScheduleListWindow", "accountTypeIndex = " + accountTypeIndex + ", size = " + size);
            // An index outside the loaded rows does nothing, and the spinner is left empty.
            if ((accountTypeIndex >= 0) && (accountTypeIndex < size)) {
                LogUtil.d("ScheduleListWindow", "mAccountsSpinner = " + mAccountsSpinner);
                // The spinner is set up once; later calendar loads only refresh mCalendarAdapter.
                if (mAccountsSpinner == null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The pending tab name is handed to the events runnable once and then
                            // cleared.
                            if (targetTabName != null) {
                                mCreateEventsCursorRunnable.targetTabName = targetTabName;
                                targetTabName = null;
                            }
                            // Hidden before the listener is set, so onItemSelected's progress
                            // check passes; it is the only shown path that calls setThisMonth
                            // before the first events load.
                            hideProgress();
                            mAccountsSpinner = (Spinner) mScheduleListRoot.findViewById(R.id.spnrAccountType);
                            mAccountsSpinner.setAdapter(mCalendarAdapter);
                            mAccountsSpinner.setSelection(accountTypeIndex);
                            mAccountsSpinner.setOnItemSelectedListener(ScheduleListWindow.this);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called once for every day registration while createDatePositionIndexArray builds the day
     * index, with the day of month as argument.
     */
    private interface AdditionalWork {
        public abstract void onAddDatePosition(int datePosition);
    }
}
