/*
 * Changes display rotation and brightness. Rotation freezing goes through reflection:
 * getServiceBinder fetches the window service binder from ServiceManager, getIWindowManager turns
 * it into an IWindowManager proxy, and thawRotation or freezeRotation is invoked on that proxy.
 * Any reflection failure is logged and ignored. Auto-rotation and brightness are read and written
 * through Settings.System instead.
 */
package jp.co.dalteza.util;

import android.content.Context;
import android.provider.Settings;

import java.lang.reflect.Method;

public class DisplayUtil {
  private final static String TAG = "DisplayUtil";

  /**
   * 画面回転の固定を解除
   */
  public static void thawRotation() {
    // If the binder or proxy cannot be obtained, mWm is null and the call is skipped without an
    // error.
    try {
      Object mWm = getIWindowManager();
      if (mWm != null) {
        Method method = mWm.getClass().getMethod("thawRotation");
        method.invoke(mWm);
      }
    } catch (Exception e) {
      LogUtil.e(TAG, e.getLocalizedMessage());
    }
  }

  /**
   * 画面回転を指定の向きで固定
   *
   * @param rotation 固定する向き
   */
  public static void freezeRotation(int rotation) {
    try {
      Object mWm = DisplayUtil.getIWindowManager();
      if (mWm != null) {
        // Integer.TYPE matches the primitive int parameter; looking up Integer.class would not
        // find the method.
        Method method = mWm.getClass().getMethod("freezeRotation", Integer.TYPE);
        method.invoke(mWm, rotation);
      }
    } catch (Exception e) {
      LogUtil.e(TAG, e.getLocalizedMessage());
    }
  }

  /**
   * 自動回転での画面回転のON/OFF
   *
   * @param context context
   * @param enableFlag 自動回転を有効にするか
   */
  public static void enableScreenAutoRotation(Context context, boolean enableFlag) {
    // Writes 1 or 0 to the accelerometer rotation setting; unlike the reflection methods, an
    // exception from this write is not caught here.
    Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, enableFlag ? 1 : 0);
  }

  /**
   * 画面の明るさを取得
   *
   * @param context application context
   * @param defaultBrightValue 取得できなかった場合の値
   * @return int value
   */
  public static int getBrightness(Context context, int defaultBrightValue) {
    // The default survives only when the setting does not exist, because getInt then throws
    // SettingNotFoundException.
    int result = defaultBrightValue;

    try {
      // 現在の明るさを取得
      result = Settings.System.getInt(context.getContentResolver(), "screen_brightness");
    } catch (Settings.SettingNotFoundException e) {
      // 処理なし
    }
    return result;
  }

  /**
   * 画面の明るさをセット
   *
   * @param oApplication context
   * @param settingValue 設定したい明るさ
   */
  public static void setBrightness(Context oApplication, int settingValue) {
    Settings.System.putInt(oApplication.getContentResolver(), "screen_brightness", settingValue);
  }

  /**
   * ServiceManager.getService is static, so it is invoked with a null receiver; any failure
   * returns null after logging.
   */
  private static Object getServiceBinder(String serviceName) {
    Object bindObj = null;
    try {
      Class<?> ServiceManager = Class.forName("android.os.ServiceManager");
      Method getService = ServiceManager.getMethod("getService", String.class);
      bindObj = getService.invoke(null, serviceName);
    } catch (Exception ex) {
      LogUtil.e(TAG, ex.getLocalizedMessage());
    }

    return bindObj;
  }

  private static Object getIPowerManager() {
    Object iPowerManage = null;

    try {
      Object binder = DisplayUtil.getServiceBinder("power");

      if (binder != null) {
        Class bindObjClass = Class.forName("android.os.IBinder");
        Class iPowerManagerStub = Class.forName("android.view.IPowerManager$Stub");
        Method asInterface = iPowerManagerStub.getMethod("asInterface", bindObjClass);
        iPowerManage = asInterface.invoke(null, binder);
      }
    } catch (Exception e) {
      LogUtil.e(TAG, e.getLocalizedMessage());
    }

    return iPowerManage;
  }

  private static Object getIWindowManager() {
    Object mWm = null;

    try {
      Object binder = getServiceBinder("window");

      if (binder != null) {
        Class bindObjClass = Class.forName("android.os.IBinder");
        Class mWmStub = Class.forName("android.view.IWindowManager$Stub");
        Method asInterface = mWmStub.getMethod("asInterface", bindObjClass);
        // asInterface wraps the raw binder in a proxy whose methods are then looked up by name on
        // its runtime class.
        mWm = asInterface.invoke(null, binder);
      }
    } catch (Exception e) {
      LogUtil.e(TAG, e.getLocalizedMessage());
    }

    return mWm;
  }
}
