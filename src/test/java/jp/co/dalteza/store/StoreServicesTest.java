package jp.co.dalteza.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import jp.co.dalteza.activity.BroadcastNotifyService;
import jp.co.dalteza.service.AbstractDicService;
import jp.co.dalteza.store.NwMediaStore.NwImageColumns;
import jp.co.dalteza.store.NwMediaStore.NwVideoColumns;
import jp.co.dalteza.stubs.NwMediaProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class StoreServicesTest {
	private final Context mApp = RuntimeEnvironment.getApplication();
	private final ContentResolver mResolver = mApp.getContentResolver();

	/** A plug-in as a caller of the library writes it: it says what it supports and keeps what it is sent. */
	public static class TestPlugin extends NwMediaProvideService {
		final List<DeleteContext> mReceived = new ArrayList<DeleteContext>();

		public boolean synchronize() { return true; }
		public boolean partialSynchronize(String cursorId) { return false; }
		public boolean authorization() { return true; }
		public boolean upload(UploadContext uplContext) { return mReceived.add(uplContext); }
		public boolean update(UpdateContext updContext) { return mReceived.add(updContext); }
		public boolean delete(DeleteContext dlContext) { return mReceived.add(dlContext); }
		public boolean isSupportMethod(int methodType) { return methodType != MethodType.PARTIAL_SYNCHRONIZE; }
		public boolean createFile(String url, String cachePath) { return false; }
		public String getServiceName() { return "test"; }

		public ContentValues getServiceValues() {
			ContentValues values = new ContentValues();
			values.put(NwMediaStore.ServiceInfoColumns.SERVICE_TYPE, "test");
			values.put(NwMediaStore.ServiceInfoColumns.DESCRIPTION, "Test plug-in");
			return values;
		}
	}

	public static class TestDicService extends AbstractDicService {
	}

	@Before
	public void setUp() {
		Robolectric.setupContentProvider(NwMediaProviderStub.class, NwMediaStore.AUTHORITY);
	}

	@Test
	public void pluginRegistersItsServiceRowAndItsBinderForwardsAcrossAParcel() throws Exception {
		TestPlugin plugin = Robolectric.setupService(TestPlugin.class);
		awaitTrue(() -> count(NwMediaStore.NW_SERVICE_INFO_URI, "service_type='test' AND description='Test plug-in'") == 1);

		// a client in another process reaches the binder through a proxy, so the contexts travel in a parcel
		IBinder stub = plugin.onBind(new Intent(NwMediaStore.CONTENT_PROVIDE_SERVICE_INTENT_ACTION));
		NwServiceProviderInterface remote = NwServiceProviderInterface.Stub.asInterface(new Binder() {
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
				return stub.transact(code, data, reply, flags);
			}
		});
		NwImageColumns image = new NwImageColumns();
		image.id = 7;
		image.title = "cat";
		image.latitude = 35.5;
		image.orientation = 90;
		Parcel parcel = Parcel.obtain();
		new DeleteContext(image).writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		assertTrue(remote.upload(new UploadContext(parcel)));
		ContentValues video = new ContentValues();
		video.put("_id", 8L);
		video.put("duration", 1500L);
		assertTrue(remote.delete(new DeleteContext(2, video)));
		assertTrue(remote.synchronize());
		assertFalse(remote.isSupportMethod(NwMediaProvideService.MethodType.PARTIAL_SYNCHRONIZE));

		NwImageColumns uploaded = (NwImageColumns) plugin.mReceived.get(0).mEntry;
		assertTrue(plugin.mReceived.get(0) instanceof UploadContext);
		assertEquals("cat", uploaded.title);
		assertEquals(35.5, uploaded.latitude, 0);
		assertEquals(90, uploaded.orientation);
		assertEquals(1500L, ((NwVideoColumns) plugin.mReceived.get(1).mEntry).durationMSec);
		// a dictionary service offers no binder
		assertNull(Robolectric.setupService(TestDicService.class).onBind(new Intent()));
	}

	@Test
	public void storeHelpersWriteThroughTheProviderAndDropMissingCaches() throws Exception {
		File thumb = new File(mApp.getCacheDir(), "thumb.png");
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", thumb);
		ContentValues values = new ContentValues();
		values.put("_id", 1L);
		values.put(NwImageColumns.LOCAL_CACHE_THUMBNAIL_URL, thumb.getPath());
		values.put(NwImageColumns.LOCAL_CACHE_DATA, new File(mApp.getCacheDir(), "gone.jpg").getPath());
		NwImageColumns.insertToService(mResolver, "test", values);
		assertEquals(1, count(NwMediaStore.NW_IMAGES_URI, "service_type='test'"));

		assertEquals(4, NwImageColumns.getThumbnail(mResolver, 1, null).getWidth());
		// the cached file is gone: no stream, and the row forgets its path
		assertNull(NwImageColumns.getData(mResolver, 1));
		assertEquals(1, count(NwMediaStore.NW_IMAGES_URI, "local_cache_data IS NULL AND local_thumbnail_url IS NOT NULL"));

		values = new ContentValues();
		values.put(NwImageColumns.TITLE, "renamed");
		NwImageColumns.updateToService(mResolver, "test", values, "_id=?", new String[] {"1"});
		assertEquals(1, count(NwMediaStore.NW_IMAGES_URI, "title='renamed'"));
		NwImageColumns.deleteFromService(mResolver, 1);
		assertEquals(0, count(NwMediaStore.NW_IMAGES_URI, null));
	}

	@Test
	public void notifyServiceForwardsMediaBroadcastsAndStoreChangesToItsReceivers() throws Exception {
		List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
		BroadcastNotifyService.IntentReceiver receiver = received::add;
		BroadcastNotifyService.registIntentReceiver(receiver);
		ServiceController<BroadcastNotifyService> service = ServiceController.of(new BroadcastNotifyService("notify"), null).create();

		// the worker thread takes intents in turn: another action is dropped
		service.withIntent(new Intent(Intent.ACTION_VIEW)).startCommand(0, 1);
		service.withIntent(new Intent(Intent.ACTION_MEDIA_MOUNTED)).startCommand(0, 2);
		awaitTrue(() -> received.size() == 1);
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, received.get(0).getAction());

		Uri image = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "5");
		mResolver.notifyChange(image, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, received.size());
		assertEquals(BroadcastNotifyService.ACTION_CHANGE_NOFITICATION, received.get(1).getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, received.get(1).getData());

		service.destroy();
		BroadcastNotifyService.unregistIntentReceiver(receiver);
		mResolver.notifyChange(image, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, received.size());
	}

	private int count(Uri uri, String selection) {
		try (Cursor cursor = mResolver.query(uri, null, selection, null, null)) {
			return cursor.getCount();
		}
	}

	private static void awaitTrue(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}
}
