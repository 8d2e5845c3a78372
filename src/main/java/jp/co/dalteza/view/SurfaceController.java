/*
 * Creates a native surface through reflection on hidden platform classes, on a background thread
 * that every constructor starts, so callers can draw on it outside any view hierarchy. run()
 * builds the surface inside an open/close transaction pair, choosing a SurfaceControl-based path
 * on KITKAT and later and a Surface-only path before it, and sizes it to the display when width
 * and height are both 0. mSurface, mSurfaceControl and mCreateAttempted are shared under
 * mSurfaceMutex: lockCanvas() blocks until run() has finished its attempt, then returns null if
 * creation failed. The unlock and release methods expect a surface that exists.
 */
package jp.co.dalteza.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.co.dalteza.util.LogUtil;

public class SurfaceController implements Runnable {
    private static final String TAG = "SurfaceController";
    /**
     * Guards the one-time reflective read of OPAQUE and HIDDEN; it stays false if a lookup throws,
     * so a later run() retries the read.
     */
    private static boolean InitStaticInstance = false;
    /**
     * Read from Surface at runtime and ORed with HIDDEN as the creation flags; both stay 0 if the
     * lookup fails.
     */
    private static int OPAQUE;
    private static int HIDDEN;

    private Context mContext;
    private Surface mSurface = null;
    /**
     * Set only on the KITKAT path, after copyFrom succeeds; when non-null, setLayer() targets it
     * instead of mSurface.
     */
    private Object mSurfaceControl = null;
    /**
     * Set at the end of run() whether or not creation succeeded, so lockCanvas() waiters can tell
     * "not yet tried" from "tried and failed".
     */
    private boolean mCreateAttempted = false;
    /**
     * Guards mSurface, mSurfaceControl and mCreateAttempted, and is the monitor lockCanvas() waits
     * on and run() notifies.
     */
    private Object mSurfaceMutex = new Object();
    private String mName = null;
    private int mSurfaceWidth = 0;
    private int mSurfaceHeight = 0;
    private int mPixelFormat = 0;// PIXEL_FORMAT_UNKNOWN

    /**
     * Every other constructor delegates here, so each instance starts exactly one creation thread;
     * width and height of 0 mean "use the display size".
     */
    public SurfaceController(Context context, String name, int width, int height, int pixelFormat) {
        mContext = context;
        mName = name;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mPixelFormat = pixelFormat;
        new Thread(this).start();
    }

    /**
     * Static and synchronized so creation threads of several instances read the flags once; after
     * a success later calls do nothing.
     */
    private static synchronized void initStaticInstance() {
        try {
            if (!InitStaticInstance) {
                OPAQUE = Surface.class.getDeclaredField("OPAQUE").getInt(null);
                HIDDEN = Surface.class.getDeclaredField("HIDDEN").getInt(null);
                InitStaticInstance = true;
            }
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        } catch (NoSuchFieldException e) {
            LogUtil.e(TAG, e.getLocalizedMessage());
        }
    }

    public SurfaceController(Context context) {
        this(context, "SurfaceController");
    }

    public SurfaceController(Context context, String name) {
        this(context, name, 0, 0, 1);
    }

    public SurfaceController(Context context, int width, int height) {
        this(context, "SurfaceController", width, height, 1);
    }

    public SurfaceController(Context context, int pixelFormat) {
        this(context, "SurfaceController", 0, 0, pixelFormat);
    }

    /**
     * Does nothing if the surface is not there yet; unlike lockCanvas() it does not wait for
     * run(). getDeclaredMethod only finds a method declared on the runtime class itself, not one
     * it inherits.
     */
    public void setLayer(int zorder) {
        synchronized (mSurfaceMutex) {
            Method setLayerMethod;
            if (mSurface != null) {
                try {
                    // On the KITKAT path layering belongs to the SurfaceControl; on older builds
                    // the Surface carries it.
                    Object target = (mSurfaceControl != null) ? mSurfaceControl : mSurface;
                    setLayerMethod = target.getClass().getDeclaredMethod("setLayer", new Class[] { int.class });
                    setLayerMethod.invoke(target, new Object[] { zorder });
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Returns null when creation failed. Because it waits on the same mutex run() holds, a call
     * made right after construction blocks until the creation thread finishes.
     */
    public Canvas lockCanvas(Rect dirty) throws IllegalArgumentException, Surface.OutOfResourcesException {
        Canvas ret = null;

        synchronized (mSurfaceMutex) {
            // wait until run() has attempted to create the surface
            while (mSurface == null && !mCreateAttempted) {
                // An interrupt only re-checks the loop condition; the wait continues until run()
                // notifies.
                try {
                    mSurfaceMutex.wait();
                } catch (InterruptedException e) {
                }
            }

            if (mSurface != null) {
                ret = mSurface.lockCanvas(dirty);
            }
        }

        return ret;
    }

    /**
     * Uses mSurface without waiting or locking; call it only after lockCanvas() returned a
     * non-null canvas.
     */
    public void unlockCanvasAndPost(Canvas canvas) {
        mSurface.unlockCanvasAndPost(canvas);
    }

    public void unlockCanvas(Canvas canvas) {
        mSurface.unlockCanvas(canvas);
    }

    public void release() {
        mSurface.release();
    }

    @Override
    public void run() {
        // Must run before the surface is built, since OPAQUE and HIDDEN are passed to the
        // constructor.
        initStaticInstance();
        synchronized (mSurfaceMutex) {
            if (mSurface == null) {
                final int buildId = Build.VERSION.SDK_INT;
                Class surfaceSessionClass;
                Class surfaceClass;
                Constructor surfaceSessionConst;
                Object surfaceSessionInst;
                Method openTransactionMethod;
                Method closeTransactionMethod;
                Method setSizeMethod;
                Method setLayerStackMethod;
                // Integer.MAX_VALUE marks "no layer stack read". The pre-KITKAT path skips
                // setLayerStack for it, as does the KITKAT path.
                int layerStack = Integer.MAX_VALUE;// layerStack is Invalid
                // Both must be 0; if only one is 0 the given values are used unchanged.
                if ((mSurfaceWidth == 0) && (mSurfaceHeight == 0)) {
                    // Reads display 0's info through the hidden DisplayManager.getDisplayInfo,
                    // taking its layer stack and natural size. If a later step throws, earlier
                    // results remain, for example a layer stack read with size still 0.
                    if (buildId >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        try {
                            Class displayManagerClass = Class.forName("android.hardware.display.DisplayManager");
                            Class displayInfoClass = Class.forName("android.view.DisplayInfo");
                            Class contextClass = Context.class;
                            Field serviceDefine = contextClass.getDeclaredField("DISPLAY_SERVICE");
                            Object displayManager = mContext.getSystemService((String) serviceDefine.get(null));
                            Method getDisplayInfoMethod = displayManagerClass.getDeclaredMethod("getDisplayInfo", new Class[] { int.class });
                            Object displayInfo = getDisplayInfoMethod.invoke(displayManager, new Object[] { 0 });

                            Field layerStackField = displayInfoClass.getDeclaredField("layerStack");
                            layerStack = ((Integer) layerStackField.getInt(displayInfo)).intValue();
                            Method getNaturalWidthMethod = displayInfoClass.getDeclaredMethod("getNaturalWidth");
                            Method getNaturalHeightMethod = displayInfoClass.getDeclaredMethod("getNaturalHeight");
                            mSurfaceWidth = (Integer) getNaturalWidthMethod.invoke(displayInfo);
                            mSurfaceHeight = (Integer) getNaturalHeightMethod.invoke(displayInfo);
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                    } else {
                        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager.getDefaultDisplay();
                        try {
                            Method getRealSizeMethod = Display.class.getMethod("getRealSize", new Class[] { Point.class });
                            Point outSizePoint = new Point();
                            getRealSizeMethod.invoke(display, new Object[] { outSizePoint });
                            mSurfaceWidth = outSizePoint.x;
                            mSurfaceHeight = outSizePoint.y;
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                            mSurfaceWidth = display.getWidth();
                            mSurfaceHeight = display.getHeight();
                        }
                    }
                }
                // KITKAT and later create a SurfaceControl, then an empty Surface filled from it
                // via copyFrom.
                if (buildId >= Build.VERSION_CODES.KITKAT) {
                    try {
                        surfaceSessionClass = Class.forName("android.view.SurfaceSession");
                        surfaceClass = Class.forName("android.view.SurfaceControl");
                        boolean hasOpenTransaction = false;
                        try {
                            // openTransaction is static, hence invoke(null). If it throws, nothing
                            // is created and mSurface stays null.
                            openTransactionMethod = surfaceClass.getDeclaredMethod("openTransaction");
                            openTransactionMethod.invoke(null);
                            hasOpenTransaction = true;
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                        if (hasOpenTransaction) {
                            try {
                                surfaceSessionConst = surfaceSessionClass.getConstructor();
                                surfaceSessionInst = surfaceSessionConst.newInstance();

                                // Constructor arguments are session, name, width, height, pixel
                                // format and flags.
                                Constructor surfaceConst = surfaceClass.getConstructor(new Class[] { surfaceSessionClass, String.class, int.class, int.class, int.class, int.class });
                                Object surfaceInst = surfaceConst.newInstance(surfaceSessionInst,
                                        mName,
                                        mSurfaceWidth, mSurfaceHeight, mPixelFormat, OPAQUE
                                        | HIDDEN);

                                if (layerStack != Integer.MAX_VALUE) {
                                    setLayerStackMethod = surfaceClass.getDeclaredMethod("setLayerStack", new Class[] { int.class });
                                    setLayerStackMethod.invoke(surfaceInst, new Object[] { layerStack });
                                }

                                setSizeMethod = surfaceClass.getDeclaredMethod("setSize", new Class[] { int.class, int.class });
                                setSizeMethod.invoke(surfaceInst, new Object[] { mSurfaceWidth, mSurfaceHeight });

                                // mSurfaceControl is assigned only after copyFrom returns, so a
                                // failure earlier in this block leaves it null.
                                surfaceConst = Surface.class.getConstructor();
                                mSurface = (Surface) surfaceConst.newInstance();

                                Method copyFromMethod = Surface.class.getDeclaredMethod("copyFrom", new Class[] { surfaceClass });
                                copyFromMethod.invoke(mSurface, surfaceInst);
                                mSurfaceControl = surfaceInst;
                            } catch (Exception e) {
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                            // In its own try so the transaction is closed even when creation above
                            // threw.
                            try {
                                closeTransactionMethod = surfaceClass.getDeclaredMethod("closeTransaction");
                                closeTransactionMethod.invoke(null);
                            } catch (Exception e) {
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                } else {
                    // Before KITKAT the Surface itself is created from the session and carries the
                    // layer stack and size calls.
                    try {
                        surfaceSessionClass = Class.forName("android.view.SurfaceSession");
                        surfaceClass = Surface.class;
                        boolean hasOpenTransaction = false;
                        try {
                            openTransactionMethod = surfaceClass.getDeclaredMethod("openTransaction");
                            openTransactionMethod.invoke(null);
                            hasOpenTransaction = true;
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getLocalizedMessage());
                        }
                        if (hasOpenTransaction) {
                            try {
                                surfaceSessionConst = surfaceSessionClass.getConstructor();
                                surfaceSessionInst = surfaceSessionConst.newInstance();

                                Constructor surfaceConst;
                                // JELLY_BEAN_MR1 through KITKAT use the six-argument constructor;
                                // older builds take two extra int arguments, both passed 0 here.
                                if (buildId >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    surfaceConst = surfaceClass.getConstructor(new Class[] { surfaceSessionClass, String.class, int.class, int.class, int.class, int.class });
                                    mSurface = (Surface) surfaceConst.newInstance(surfaceSessionInst, mName, mSurfaceWidth, mSurfaceHeight, mPixelFormat, OPAQUE | HIDDEN);
                                } else {
                                    surfaceConst = surfaceClass
                                            .getConstructor(new Class[] { surfaceSessionClass, int.class, String.class, int.class, int.class, int.class, int.class, int.class });
                                    mSurface = (Surface) surfaceConst.newInstance(surfaceSessionInst, 0, mName, 0, mSurfaceWidth, mSurfaceHeight, mPixelFormat, OPAQUE | HIDDEN);
                                }

                                if (layerStack != Integer.MAX_VALUE) {
                                    setLayerStackMethod = surfaceClass.getDeclaredMethod("setLayerStack", new Class[] { int.class });
                                    setLayerStackMethod.invoke(mSurface, new Object[] { layerStack });
                                }

                                setSizeMethod = surfaceClass.getDeclaredMethod("setSize", new Class[] { int.class, int.class });
                                setSizeMethod.invoke(mSurface, new Object[] { mSurfaceWidth, mSurfaceHeight });
                            } catch (Exception e) {
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                            try {
                                closeTransactionMethod = surfaceClass.getDeclaredMethod("closeTransaction");
                                closeTransactionMethod.invoke(null);
                            } catch (Exception e) {
                                LogUtil.e(TAG, e.getLocalizedMessage());
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.e(TAG, e.getLocalizedMessage());
                    }
                }
            }
            // Reached on every path, including failures and an already-set mSurface, and notifyAll
            // wakes every lockCanvas() waiter at once.
            mCreateAttempted = true;
            mSurfaceMutex.notifyAll();
        }
    }
}
