package jp.co.dalteza.googleapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import jp.co.dalteza.stubs.DriveServerStub;
import jp.co.dalteza.util.StreamUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GoogleHelpersTest {
	private static final String Scope = "https://www.googleapis.com/auth/drive.readonly";
	private final Context mApp = RuntimeEnvironment.getApplication();

	@Test
	public void driveDownloadsAFileThroughItsMetadataFromTheEndpointTheSettingNames() throws Exception {
		File folder = new File(mApp.getCacheDir(), "drive");
		folder.mkdirs();
		Files.write(new File(folder, "f1").toPath(), "file body".getBytes("UTF-8"));
		DriveServerStub server = DriveServerStub.start(folder, "tok");
		try {
			server.applySettings(mApp);
			GoogleDrive drive = new GoogleDrive(mApp, "tok");
			assertNull(drive.getFile("f1"));
			drive.setAuthToken("Authorization: Bearer tok");
			assertEquals("file body", StreamUtil.getString(drive.getFile("f1")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void apiHelperIsWokenByItsBroadcastAndCollectedOnceDropped() throws Exception {
		AbstractGoogleApiHelper helper = new AbstractGoogleApiHelper(mApp, "app", "a@example.com") {
			@Override
			protected String[] getScopes(String accountName) {
				return new String[] {Scope};
			}
		};
		// a thread waiting on the helper wakes on the helper's own broadcast
		Thread waiter = waitOn(helper);
		LocalBroadcastManager.getInstance(mApp).sendBroadcastSync(new Intent(helper.mActionType));
		waiter.join(5000);
		assertFalse(waiter.isAlive());

		WeakReference<AbstractGoogleApiHelper> dropped = new WeakReference<AbstractGoogleApiHelper>(helper);
		helper = null;
		for (int i = 0; i < 100 && dropped.get() != null; i++) {
			System.gc();
			Thread.sleep(10);
		}
		assertNull(dropped.get());
	}

	/** A started thread that waits on the monitor; it holds the monitor until it waits. */
	private static Thread waitOn(Object monitor) throws InterruptedException {
		CountDownLatch waiting = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			synchronized (monitor) {
				waiting.countDown();
				try {
					monitor.wait(10000);
				} catch (InterruptedException e) {
				}
			}
		});
		waiter.start();
		waiting.await();
		synchronized (monitor) {
			return waiter;
		}
	}

	@Test
	public void playServiceKeepsOneCredentialPerAccountAndFindsPlayServicesMissing() {
		shadowOf(AccountManager.get(mApp)).addAccount(new Account("a@example.com", "com.google"));
		AbstractGooglePlayService play = new AbstractGooglePlayService(mApp) {
			@Override
			protected String[] getScopes(String accountName) {
				return new String[] {Scope};
			}
		};
		GoogleAccountCredential credential = play.registerAccount("a@example.com");
		assertSame(credential, play.registerAccount("a@example.com"));
		assertEquals("a@example.com", credential.getSelectedAccountName());
		assertEquals("oauth2: " + Scope, credential.getScope());
		play.unregisterAccount("a@example.com");
		assertNotSame(credential, play.registerAccount("a@example.com"));

		IntBuffer status = IntBuffer.wrap(new int[] {-1});
		assertFalse(play.isGooglePlayServicesAvailable(status));
		assertEquals(ConnectionResult.SERVICE_MISSING, status.get(0));
	}

	@Test
	public void oauthManagerConnectsThenReportsTheFailureOnceAndWakesAWaitingCaller() throws Exception {
		OAuthV2Manager manager = new OAuthV2Manager(mApp, com.google.android.gms.clearcut.zzb.API, Scope);
		List<ConnectionResult> failures = new ArrayList<ConnectionResult>();
		List<Bundle> connected = new ArrayList<Bundle>();
		manager.authorizeAsync(new GoogleApiClient.ConnectionCallbacks() {
			@Override
			public void onConnected(Bundle bundle) {
				connected.add(bundle);
			}

			@Override
			public void onConnectionSuspended(int reason) {
			}
		}, failures::add);
		idleUntil(() -> !failures.isEmpty());
		assertEquals(ConnectionResult.SERVICE_MISSING, failures.get(0).getErrorCode());
		assertTrue(connected.isEmpty());

		// the blocking form waits on another thread; the listener above heard its one event already
		boolean[] result = {true};
		Thread caller = new Thread(() -> result[0] = manager.authorize());
		caller.start();
		idleUntil(() -> !caller.isAlive());
		assertFalse(result[0]);
		assertEquals(1, failures.size());
	}

	@Test
	public void authHelperStartsTheAuthIntentAndRelaysItsResult() {
		List<Intent> relayed = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				relayed.add(intent);
			}
		}, new IntentFilter("test.AUTH_RESULT"));
		Intent start = new Intent(mApp, AuthHelperActivity.class)
				.putExtra(AuthHelperActivity.IntentExtraAuthIntent, new Intent("test.AUTH"))
				.putExtra(AuthHelperActivity.IntentExtraAuthResultNotifyIntent, new Intent("test.AUTH_RESULT"))
				.putExtra(AuthHelperActivity.IntentExtraRequestCode, 5);
		ActivityController<AuthHelperActivity> controller = Robolectric.buildActivity(AuthHelperActivity.class, start).setup();

		ShadowActivity activity = shadowOf(controller.get());
		ShadowActivity.IntentForResult auth = activity.getNextStartedActivityForResult();
		assertEquals("test.AUTH", auth.intent.getAction());
		assertEquals(5, auth.requestCode);
		activity.receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@example.com"));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, relayed.size());
		assertEquals(Activity.RESULT_OK, relayed.get(0).getIntExtra(AuthHelperActivity.IntentExtraResponseCode, 0));
		Intent data = relayed.get(0).getParcelableExtra(AuthHelperActivity.IntentExtraResponseData);
		assertEquals("a@example.com", data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void authHelperRecreatedWhileTheAuthScreenIsOpenDoesNotStartItAgain() {
		Intent start = new Intent(mApp, AuthHelperActivity.class)
				.putExtra(AuthHelperActivity.IntentExtraAuthIntent, new Intent("test.AUTH"))
				.putExtra(AuthHelperActivity.IntentExtraRequestCode, 5);
		ActivityController<AuthHelperActivity> controller = Robolectric.buildActivity(AuthHelperActivity.class, start).setup();
		controller.recreate();
		assertEquals("test.AUTH", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
