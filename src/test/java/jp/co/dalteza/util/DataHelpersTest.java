package jp.co.dalteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.co.dalteza.adapter.ContentAdapter;
import jp.co.dalteza.adapter.ContentAdapterItem;
import jp.co.dalteza.adapter.ContentView;
import jp.co.dalteza.store.NwMediaStore;
import jp.co.dalteza.stubs.MediaStoreProviderStub;
import jp.co.dalteza.stubs.NwMediaProviderStub;

import org.apache.http.message.BasicHeader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataHelpersTest {
	private final Context mApp = RuntimeEnvironment.getApplication();

	private class TestContentAdapter extends ContentAdapter {
		TestContentAdapter(ContentView contentView) {
			super(mApp, contentView);
		}

		@Override
		public void initialize() {
			initialize(new int[] {0, 1});
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return new View(mContext);
		}
	}

	@Test
	public void mergedCursorWalksSortedSourcesInOneOrderBothWays() {
		MergedCursor merged = new MergedCursor(new Cursor[] {numbers(1, 4, 6), numbers(2, 3, 9)}, new String[] {"n", "n"}, MergedCursor.getSortType("n asc"));
		assertEquals(6, merged.getCount());
		List<Integer> forward = new ArrayList<Integer>();
		while (merged.moveToNext()) {
			forward.add(merged.getInt(0));
		}
		assertEquals(Arrays.asList(1, 2, 3, 4, 6, 9), forward);

		List<Integer> backward = new ArrayList<Integer>();
		assertTrue(merged.moveToLast());
		do {
			backward.add(merged.getInt(0));
		} while (merged.moveToPrevious());
		assertEquals(Arrays.asList(9, 6, 4, 3, 2, 1), backward);

		assertTrue(merged.moveToPosition(4));
		assertEquals(6, merged.getInt(0));
		assertEquals(MergedCursor.SortType.Desc, MergedCursor.getSortType("date_modified DESC "));
	}

	@Test
	public void mergedCursorPassesOverASourceWithoutRows() {
		MergedCursor merged = new MergedCursor(new Cursor[] {numbers(2, 5), numbers(), numbers(3)}, new String[] {"n", "n", "n"}, MergedCursor.SortType.Asc);
		List<Integer> forward = new ArrayList<Integer>();
		while (merged.moveToNext()) {
			forward.add(merged.getInt(0));
		}
		assertEquals(Arrays.asList(2, 3, 5), forward);
	}

	@Test
	public void cacheDropsTheLeastRecentlyUsedAndTellsTheValuesThatLeave() throws Exception {
		List<Object> left = Collections.synchronizedList(new ArrayList<Object>());
		CacheDataList<String, CacheDataList.CacheDataInterface> cache = new CacheDataList<String, CacheDataList.CacheDataInterface>(2);
		CacheDataList.CacheDataInterface value = left::add;
		cache.put("a", value);
		cache.put("b", value);
		cache.get("a");
		cache.put("c", value);
		idleUntil(() -> left.size() == 1);
		assertEquals("b", left.get(0));
		assertNull(cache.get("b"));

		// a value replaced under its key leaves too
		cache.put("a", key -> { });
		idleUntil(() -> left.size() == 2);
		assertEquals("a", left.get(1));
		assertEquals(2, cache.toArray(new String[0]).length);
	}

	@Test
	public void priorTaskRunsInTheBackgroundAndReportsOnTheMainThreadOrCancelled() throws Exception {
		List<String> events = new ArrayList<String>();
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		class Task extends PriorAsyncTask<String, Integer, String> {
			Task() {
				super(mApp);
			}

			protected void onPreExecute() { events.add("pre"); }
			protected void onProgressUpdate(Integer... values) { events.add("progress " + values[0]); }
			protected void onPostExecute(String result) { events.add(result); }
			protected void onCancelled() { events.add("cancelled"); }

			protected String doInBackground(String... params) {
				if (Looper.myLooper() == Looper.getMainLooper()) {
					return "on the main thread";
				}
				publishProgress(50);
				if (params[0].equals("fails")) {
					throw new IllegalStateException(params[0]);
				}
				if (params[0].equals("held")) {
					started.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						return null;
					}
				}
				return params[0] + " done";
			}
		}
		Task task = new Task();
		task.execute("job");
		idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(Arrays.asList("pre", "progress 50", "job done"), events);
		assertEquals("job done", task.get());

		// cancelled while running: the work ends, then onCancelled takes onPostExecute's place
		Task held = new Task();
		held.executeHighPriority("held");
		assertTrue(started.await(5, TimeUnit.SECONDS));
		assertFalse(held.cancel(true));
		release.countDown();
		idleUntil(() -> held.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("cancelled", events.get(events.size() - 1));
		assertFalse(events.contains("held done"));

		// a task that throws finishes as cancelled, and get() returns
		events.clear();
		Task failing = new Task();
		failing.execute("fails");
		idleUntil(() -> failing.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals("cancelled", events.get(events.size() - 1));
		assertNull(failing.get());
	}

	@Test
	public void cursorCreatorRunsResolverCallsOnItsWorker() throws Exception {
		Robolectric.setupContentProvider(NwMediaProviderStub.class, NwMediaStore.AUTHORITY);
		ContentResolver resolver = mApp.getContentResolver();
		for (String title : new String[] {"a", "b"}) {
			ContentValues values = new ContentValues();
			values.put("title", title);
			resolver.insert(NwMediaStore.NW_IMAGES_URI, values);
		}
		List<DataCreator.RequestParam> ended = new ArrayList<DataCreator.RequestParam>();
		CursorCreator creator = new CursorCreator(mApp, new DataCreator.DataCreatorIf() {
			public void startDataCreation(int requestId) { }
			public void endDataCreation(int requestId, DataCreator.RequestParam param) { ended.add(param); }
		});
		creator.resume();

		try (Cursor cursor = creator.querySync(request(CursorCreator.RequestType.QUERY, null))) {
			assertEquals(2, cursor.getCount());
		}
		CursorCreator.RequestParam update = request(CursorCreator.RequestType.UPDATE, "title='a'");
		update.values = new ContentValues();
		update.values.put("title", "c");
		assertEquals(1, creator.updateSync(update));
		CursorCreator.RequestParam delete = request(CursorCreator.RequestType.DELETE, "title='b'");
		int id = creator.deleteAsync(delete);
		idleUntil(() -> ended.contains(delete));
		assertEquals(id, delete.requestId);
		assertEquals(1, delete.returnObject);
		try (Cursor cursor = resolver.query(NwMediaStore.NW_IMAGES_URI, null, "title='c'", null, null)) {
			assertEquals(1, cursor.getCount());
		}
	}

	@Test
	public void multipartEntityWritesItsPartsBetweenTheBoundaryItsTypeNames() throws Exception {
		File file = new File(mApp.getCacheDir(), "part.bin");
		Files.write(file.toPath(), new byte[] {'x', (byte) 0xFF, 'y', '\r', '\n'});
		MultipartHttpEntity entity = new MultipartHttpEntity();
		entity.add(new MultipartHttpEntity.HttpEntityPart(null, ""));
		entity.add(new MultipartHttpEntity.HttpEntityPart(new BasicHeader("Content-Type", "application/json"), "{\"title\":\"x\"}\r\n"));
		MultipartHttpEntity.HttpEntityPart last = new MultipartHttpEntity.HttpEntityPart(new BasicHeader("Content-Type", "image/png"), new FileInputStream(file));
		last.setLastHttpEntityPart(true);
		entity.add(last);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		entity.writeTo(out);
		String type = entity.getContentType().getValue();
		String delimiter = "--" + type.substring(type.indexOf("boundary=\"") + 10, type.length() - 1);
		assertEquals(delimiter + "\r\n"
				+ "Content-Type: application/json\r\n\r\n{\"title\":\"x\"}\r\n" + delimiter + "\r\n"
				+ "Content-Type: image/png\r\n\r\nx\u00FFy\r\n" + delimiter + "--\r\n", out.toString("ISO-8859-1"));
		assertEquals(out.size(), entity.getContentLength());
	}

	@Test
	public void contentAdapterMergesMediaNewestFirstAndSetsItselfOnceLoaded() throws Exception {
		Robolectric.setupContentProvider(MediaStoreProviderStub.class, MediaStore.AUTHORITY);
		Object[][] media = {{MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 300L, "/img1"}, {MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 100L, "/img2"},
				{MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 200L, "/vid1"}, {MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 400L, "/aud1"}};
		for (Object[] row : media) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATE_MODIFIED, (Long) row[1]);
			values.put(MediaStore.MediaColumns.DATA, (String) row[2]);
			mApp.getContentResolver().insert((Uri) row[0], values);
		}
		ContentView contentView = new ContentView(mApp);
		ListView list = new ListView(mApp);
		TestContentAdapter adapter = new TestContentAdapter(contentView);
		contentView.setAdapterView(list, adapter);
		adapter.initialize();
		contentView.setAdapter();
		idleUntil(() -> list.getAdapter() == adapter);

		assertEquals(3, adapter.getCount());
		List<String> paths = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			paths.add(((ContentAdapterItem) adapter.getItem(i)).filepath);
		}
		assertEquals(Arrays.asList("/img1", "/vid1", "/img2"), paths);
		assertEquals(1, ((ContentAdapterItem) adapter.getItem(1)).mediaType);
		assertNull(adapter.getItem(3));
	}

	private static MatrixCursor numbers(int... values) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"n"});
		for (int value : values) {
			cursor.addRow(new Object[] {value});
		}
		return cursor;
	}

	private static CursorCreator.RequestParam request(int type, String selection) {
		CursorCreator.RequestParam param = new CursorCreator.RequestParam();
		param.requestType = type;
		param.targetUri = NwMediaStore.NW_IMAGES_URI;
		param.selection = selection;
		return param;
	}

	private static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
