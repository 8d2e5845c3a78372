package jp.co.dalteza.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.dalteza.activity.BaseActivity;
import jp.co.dalteza.activity.MenuCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	private final Activity mActivity = Robolectric.setupActivity(Activity.class);

	@Test
	public void dateSelectorKeepsASetDateAndCountsTheMonthsDays() {
		DateSelector date = new DateSelector(mActivity);
		mActivity.setContentView(date);
		date.setYear(2024);
		date.setMonth(1);
		date.setDay(28);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(2024, 1, 28), Arrays.asList(date.getYear(), date.getMonth(), date.getDay()));
		// en: month / day / year
		Spinner days = (Spinner) date.getChildAt(2);
		assertEquals(29, days.getAdapter().getCount());
		date.setYear(2023);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(28, days.getAdapter().getCount());
		assertEquals(1, date.getMonth());

		TimeSelector time = new TimeSelector(mActivity);
		mActivity.setContentView(time);
		time.setHour(23);
		time.setMinute(59);
		time.setSecond(7);
		time.setVisible(View.VISIBLE, View.VISIBLE, View.GONE);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(23, 59, 7), Arrays.asList(time.getHour(), time.getMinute(), time.getSecond()));
		assertEquals(View.INVISIBLE, time.getChildAt(4).getVisibility());
	}

	@Test
	public void expandableViewShowsItsLayoutWhileTheBoxIsChecked() {
		ExpandableView expandable = new ExpandableView(mActivity) {
			@Override
			protected void expandedLayout() {
				super.expandedLayout();
				mExpandedLayout.addView(new TextView(mOwnerContext));
			}
		};
		CheckBox box = (CheckBox) expandable.getChildAt(0);
		View inside = expandable.mExpandedLayout.getChildAt(0);
		assertEquals(View.INVISIBLE, expandable.mExpandedLayout.getVisibility());
		assertEquals(0, inside.getLayoutParams().width);
		box.performClick();
		assertEquals(View.VISIBLE, expandable.mExpandedLayout.getVisibility());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, inside.getLayoutParams().width);
		box.performClick();
		assertEquals(View.INVISIBLE, expandable.mExpandedLayout.getVisibility());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void checkableImageDrawsTheCheckStateOverItsLowerRightQuarter() {
		CheckableImageView image = new CheckableImageView(mActivity);
		Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		image.setCheckable(true);
		image.setImageBitmap(red);
		Bitmap unchecked = shown(image);
		image.setCheck(true);
		assertFalse(shown(image).sameAs(unchecked));
		assertEquals(Color.RED, shown(image).getPixel(19, 19));
		image.setCheck(false);
		assertTrue(shown(image).sameAs(unchecked));
		image.setCheckable(false);
		assertSame(red, shown(image));
	}

	@Test
	public void checkableImageShowsANonBitmapOrNoDrawableAsIs() {
		CheckableImageView image = new CheckableImageView(mActivity);
		image.setCheckable(true);
		image.setImageDrawable(null);
		assertEquals(null, image.getDrawable());
		android.graphics.drawable.ColorDrawable color = new android.graphics.drawable.ColorDrawable(Color.RED);
		image.setImageDrawable(color);
		assertSame(color, image.getDrawable());
	}

	@Test
	public void stackViewMovesOnAfterItemsAreAddedBeforeTheRelayoutRuns() {
		StackView stack = new StackView(mActivity, null, 0);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, new ArrayList<String>(Arrays.asList("0", "1")));
		stack.setAdapter(adapter);
		adapter.addAll("2", "3", "4");
		stack.showNext();
		assertEquals("1234", shown(stack));
	}

	@Test
	public void stackViewShowsTheSelectionInFrontAndTheNextOnesBehind() {
		StackView stack = new StackView(mActivity, null, 0);
		assertTrue(stack.isClickable());
		stack.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, Arrays.asList("0", "1", "2", "3", "4")));
		assertEquals("0123", shown(stack));
		stack.showNext();
		assertEquals("1234", shown(stack));
		stack.showNext();
		stack.showPrevious();
		assertEquals("1234", shown(stack));
		stack.showPrevious();
		stack.showPrevious();
		assertEquals("4012", shown(stack));
		stack.setSelection(2);
		assertEquals("2340", shown(stack));

		stack.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c", "d")));
		stack.showNext();
		assertEquals("bcda", shown(stack));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void colorPaletteDrawsOpaqueColoursAndHandsATapTheColourUnderTheFinger() {
		ColorPaletteView palette = new ColorPaletteView(mActivity);
		List<Integer> picked = new ArrayList<Integer>();
		palette.setOnColorSelectedListener(picked::add);
		palette.layout(0, 0, 200, 200);
		Bitmap shown = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		palette.draw(new Canvas(shown));
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				assertEquals(0xff, Color.alpha(shown.getPixel(x, y)));
			}
		}
		tap(palette);
		assertEquals(Arrays.asList(shown.getPixel(1, 1)), picked);
		assertFalse(shown.getPixel(1, 1) == shown.getPixel(0, 0));
	}

	@Test
	public void imeEditTextReportsOnlyChangesOfTheKeyboardState() {
		ImeHandleEditText edit = new ImeHandleEditText(mActivity);
		List<Object> events = new ArrayList<Object>();
		edit.setImeStatusListener(events::add);
		edit.setOnTouchListener((v, event) -> events.add("touch") && false);
		edit.setOnEditorActionListener((v, actionId, event) -> events.add("action " + actionId));

		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		edit.getOnFocusChangeListener().onFocusChange(edit, true);
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(Arrays.asList(true, "touch", "touch", false, "action 6", true, false), events);
	}

	public static class TabsActivity extends TabWindowBaseActivity {
		final TextView[] mFrames = new TextView[2];

		@Override
		protected int layout(ArrayList<TabWindowData> tabs) {
			for (int i = 0; i < mFrames.length; i++) {
				TabWindowData tab = new TabWindowData();
				tab.switchView = new Button(this);
				mFrames[i] = new TextView(this);
				mFrames[i].setText("tab " + i);
				mFrames[i].setTag("WindowFrame");
				tab.windowFrame = mFrames[i];
				tab.userData = new StringBuilder();
				tabs.add(tab);
			}
			return 0;
		}

		@Override
		protected void saveWindowFrameData(View oldWindowFrame, Object userData) {
			((StringBuilder) userData).replace(0, ((StringBuilder) userData).length(), ((TextView) oldWindowFrame).getText().toString());
		}

		@Override
		protected void restoreWindowFrameData(View windowFrame, Object userData) {
			if (((StringBuilder) userData).length() > 0) {
				((TextView) windowFrame).setText(userData.toString());
			}
		}
	}

	@Test
	public void tabsSwitchTheFrameAndKeepEachTabsState() {
		TabsActivity activity = Robolectric.setupActivity(TabsActivity.class);
		assertSame(activity.mFrames[0], activity.mWindowFrameLayout.getChildAt(0));
		activity.mFrames[0].setText("edited");
		tap(activity.mTabButtonLayout.getChildAt(1));
		assertSame(activity.mFrames[1], activity.mWindowFrameLayout.getChildAt(0));
		assertEquals("tab 1", activity.mFrames[1].getText().toString());
		assertTrue(activity.mTabButtonLayout.getChildAt(1).isPressed());
		assertFalse(activity.mTabButtonLayout.getChildAt(0).isPressed());
		tap(activity.mTabButtonLayout.getChildAt(0));
		assertSame(activity.mFrames[0], activity.mWindowFrameLayout.getChildAt(0));
		assertEquals("edited", activity.mFrames[0].getText().toString());
	}

	public static class MenuActivity extends BaseActivity {
		final List<String> mCalls = new ArrayList<String>();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mMenuCreator = new MenuCreator() {
				public boolean onCreateOptionsMenu(Context c, Menu menu) { return menu.add(0, 1, 0, "Refresh") != null; }
				public boolean onOptionsItemSelected(Context c, MenuItem item) { return item.getItemId() == 1 && mCalls.add("refresh"); }
				public void onOptionsMenuClosed(Context c, Menu menu) { mCalls.add("closed"); }
				public boolean onCreatePanelMenu(Context c, int featureId, Menu menu) { return false; }
				public View onCreatePanelView(Context c, int featureId) { return null; }
				public boolean onMenuOpened(Context c, int featureId, Menu menu) { return false; }
				public void onPanelClosed(Context c, int featureId, Menu menu) { }
				public void onCreateContextMenu(Context c, ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) { }
				public boolean onContextItemSelected(Context c, MenuItem item) { return false; }
				public void onContextMenuClosed(Context c, Menu menu) { }
			};
		}
	}

	@Test
	public void baseActivityAsksItsMenuCreatorFirst() {
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		assertEquals("Refresh", menu.findItem(1).getTitle());
		assertTrue(activity.onOptionsItemSelected(menu.findItem(1)));
		assertFalse(activity.onOptionsItemSelected(menu.add(0, 2, 0, "Other")));
		activity.onOptionsMenuClosed(menu);
		assertEquals(Arrays.asList("refresh", "closed"), activity.mCalls);
	}

	private static Bitmap shown(android.widget.ImageView image) {
		return ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static String shown(StackView stack) {
		StringBuilder shown = new StringBuilder();
		for (android.widget.FrameLayout frame : stack.mFrameViews) {
			if (frame.getVisibility() == View.VISIBLE) {
				shown.append(((TextView) frame.getChildAt(0)).getText());
			}
		}
		return shown.toString();
	}

	private static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
