package jp.co.dalteza.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {
	private final List<String> mCodes = new ArrayList<String>();

	/**
	 * Strokes through the given dots (1 to 9, row by row) of a 300px pad: 100px cells.
	 */
	private static void stroke(LockPatternView view, int... dots) {
		for (int index = 0; index < dots.length; index++) {
			int action = (index == 0) ? MotionEvent.ACTION_DOWN : (index == dots.length - 1) ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float x = 50 + ((dots[index] - 1) % 3) * 100;
			float y = 50 + ((dots[index] - 1) / 3) * 100;
			view.dispatchTouchEvent(MotionEvent.obtain(0, index * 10, action, x, y, 0));
		}
	}

	@Test
	public void samePatternGivesSameCode() {
		LockPatternView view = new LockPatternView(RuntimeEnvironment.getApplication(), null);
		view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 300, 300);
		view.setOnLockPatternListener(mCodes::add);

		stroke(view, 1, 5, 6, 9);
		view.setResult(false);
		stroke(view, 1, 5, 6, 9);
		// a dot passed over between two dots joins the pattern
		stroke(view, 7, 9, 3);

		assertEquals(List.of("1569", "1569", "78963"), mCodes);
	}
}
