package jp.co.dalteza.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.dalteza.dialog.ProgressDialogEx;
import jp.co.dalteza.dialog.SeekBarDialog;
import jp.co.dalteza.view.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickWindowsTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final List<String> mEvents = new ArrayList<String>();

	@Test
	public void colorWindowPicksArgbWithBarsAndSpinnersAndReturnsTheResult() {
		ColorPickWindow window = new ColorPickWindow(mApp, 0x80FF4020, 1);
		window.setOnPickColorListener(new ColorPickWindow.OnPickColorListener() {
			public void onPickColor(int argbColor) { mEvents.add("pick " + Integer.toHexString(argbColor)); }
			public void onResult(int argbColor) { mEvents.add("result " + Integer.toHexString(argbColor)); }
		});
		window.show();
		// the spinners report their first selection once laid out
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pick 80ff4020", mEvents.get(mEvents.size() - 1));
		View root = window.getWindowFrame().getRootView();
		assertEquals(128, ((SeekBar) root.findViewById(R.id.Evl_AlphaSeek)).getProgress());
		assertEquals(255, ((SeekBar) root.findViewById(R.id.Evl_RedSeek)).getProgress());

		// the red spinner moves its bar; a drag on the blue bar moves its spinner
		((Spinner) root.findViewById(R.id.Evl_RedSpinner)).setSelection(16);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pick 80104020", mEvents.get(mEvents.size() - 1));
		SeekBar blue = (SeekBar) root.findViewById(R.id.Evl_BlueSeek);
		blue.setProgress(48);
		shadowOf(blue).getOnSeekBarChangeListener().onProgressChanged(blue, 48, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48, ((Spinner) root.findViewById(R.id.Evl_BlueSpinner)).getSelectedItemPosition());

		root.findViewById(R.id.Evl_ButtonOk).performClick();
		assertFalse(window.isShowing());
		window.show();
		root.findViewById(R.id.Evl_ButtonCancel).performClick();
		assertEquals(Arrays.asList("pick 80104030", "result 80104030", "result 80ff4020"), mEvents.subList(mEvents.size() - 3, mEvents.size()));
	}

	@Test
	public void seekBarWindowShowsAndReportsValuesFromItsMinimum() {
		SeekBarWindow window = new SeekBarWindow(mApp);
		window.setMin(10);
		window.setMax(50);
		window.setUnitText("%");
		window.setAbsProgress(25);
		window.setOnSeekBarChangeListener(new SeekBarWindow.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBarWindow w, int progress, boolean fromUser) { mEvents.add("progress " + progress); }
			public void onStartTrackingTouch(SeekBarWindow w) { }
			public void onStopTrackingTouch(SeekBarWindow w) { }
		});
		window.show();
		View root = window.getWindowFrame().getRootView();
		SeekBar bar = (SeekBar) root.findViewById(R.id.Evl_SeekBar);
		TextView text = (TextView) root.findViewById(R.id.Evl_SeekBarText);
		assertEquals(40, bar.getMax());
		assertEquals("25%", text.getText().toString());
		bar.setProgress(40);
		assertEquals("50%", text.getText().toString());
		// setMax already gave the bar its range, so show reports no value again
		assertEquals(Arrays.asList("progress 50"), mEvents);
		window.setShowButtonType(AbstractWindow.Show_Button_Close);
		root.findViewById(R.id.Evl_ButtonClose).performClick();
		assertFalse(window.isShowing());

		AlertWindow alert = new AlertWindow(mApp);
		alert.setMessage("Saved");
		alert.setOnButtonSelectListener((w, which) -> mEvents.add("alert " + which));
		alert.show();
		alert.getWindowFrame().getRootView().findViewById(R.id.Evl_ButtonOk).performClick();
		assertEquals("alert " + DialogInterface.BUTTON_POSITIVE, mEvents.get(1));
		assertFalse(alert.isShowing());
	}

	@Test
	public void seekBarDialogAndProgressDialogShowOnTheActivity() throws Exception {
		Activity activity = Robolectric.setupActivity(Activity.class);
		SeekBarDialog seek = new SeekBarDialog(activity);
		seek.setMin(10);
		seek.setMax(50);
		seek.setUnitText(" min");
		seek.setOnSeekBarChangeListener(new SeekBarDialog.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBarDialog dialog, int progress, boolean fromUser) { mEvents.add("progress " + progress); }
			public void onStartTrackingTouch(SeekBarDialog dialog) { }
			public void onStopTrackingTouch(SeekBarDialog dialog) { }
		});
		seek.setAbsProgress(25);
		seek.show();
		SeekBar bar = (SeekBar) seek.findViewById(R.id.Evl_SeekBar);
		assertEquals(40, bar.getMax());
		assertEquals("25 min", ((TextView) seek.findViewById(R.id.Evl_SeekBarText)).getText().toString());
		seek.setSeekBarText("fixed");
		bar.setProgress(0);
		assertEquals("fixed", ((TextView) seek.findViewById(R.id.Evl_SeekBarText)).getText().toString());
		// setMax already gave the bar its range, so show reports no value again
		assertEquals(Arrays.asList("progress 25", "progress 10"), mEvents);

		// the work runs on its own thread with the dialog shown
		ProgressDialogEx progress = new ProgressDialogEx(activity);
		List<Object> ran = Collections.synchronizedList(new ArrayList<Object>());
		progress.setProgressRunnable(dialog -> ran.addAll(Arrays.asList(dialog, Looper.myLooper() == Looper.getMainLooper())));
		ProgressDialog dialog = progress.getProgressDialog();
		progress.show();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		long end = System.currentTimeMillis() + 5000;
		while (ran.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertSame(dialog, ran.get(0));
		assertEquals(false, ran.get(1));
		progress.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void progressDialogFirstShownFromAThreadWithoutLooperShowsOnTheMainThread() throws Exception {
		ProgressDialogEx progress = new ProgressDialogEx(Robolectric.setupActivity(Activity.class));
		List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread worker = new Thread(() -> {
			try {
				progress.show();
			} catch (Throwable e) {
				failures.add(e);
			}
		});
		worker.start();
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Collections.emptyList(), failures);
		assertTrue(progress.getProgressDialog().isShowing());
	}
}
