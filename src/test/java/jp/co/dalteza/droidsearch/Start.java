package jp.co.dalteza.droidsearch;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;


import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in its host, Robolectric, as a user opens it. It launches MainActivity, and with
 * -Dstart.showDroid=true turns "show droid" on so DroidSearchService shows the overlay droid. It saves a
 * screenshot of the activity and of each overlay window under target/screens and prints their paths.
 * Run it with: mvn -B -Pstart test [-Dstart.showDroid=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		File dir = new File(System.getProperty("project.build.directory", "target"), "screens");
		dir.mkdirs();
		save(activity.getWindow().getDecorView(), new File(dir, "main_activity.png"));

		if (Boolean.getBoolean("start.showDroid")) {
			// As a user switching "show droid" on: the activity's listener starts the service with act_show.
			activity.getPreferenceScreen().getSharedPreferences().edit().putBoolean("pref.show_droid", true).commit();
			Intent intent;
			do {
				intent = shadowOf(activity).getNextStartedService();
			} while (!DroidSearchService.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
			DroidSearchService service = Robolectric.buildService(DroidSearchService.class, intent).create().startCommand(0, 1).get();
			for (int i = 0; i < 20; i++) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
			}
			ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
			List<View> views = wm.getViews();
			int n = 0;
			for (View view : views) {
				if (view == activity.getWindow().getDecorView()) {
					continue;
				}
				save(view, new File(dir, "overlay_" + (n++) + ".png"));
			}
			service.onDestroy();
		}
	}

	private static void save(View view, File file) throws Exception {
		int w = view.getWidth() > 0 ? view.getWidth() : 480;
		int h = view.getHeight() > 0 ? view.getHeight() : 800;
		if (view.getWidth() == 0) {
			view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			w = Math.max(1, view.getMeasuredWidth());
			h = Math.max(1, view.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + file.getAbsolutePath());
	}
}
