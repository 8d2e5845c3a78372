/*
 * Base for a service that exposes one network media back end to other components through the
 * NwServiceProviderInterface binder. Subclasses implement the abstract operations; the mAidl stub
 * forwards each incoming binder call to the matching method on this service instance, and onBind
 * hands that stub to every client. On creation the service registers itself once in the shared
 * service-info table: a background thread looks for a row whose service_type equals
 * getServiceName() and inserts getServiceValues() only when none is found.
 */
package jp.co.dalteza.store;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

abstract public class NwMediaProvideService extends Service {
    /**
     * Six codes, one each for synchronize, authorization, partialSynchronize, upload, update and
     * delete; createFile and isSupportMethod have none.
     */
    public interface MethodType {
        int SYNCHRONIZE = 1;
        int AUTHORIZATION = 2;
        int PARTIAL_SYNCHRONIZE = 3;
        int UPLOAD = 4;
        int UPDATE = 5;
        int DELETE = 6;
    }

    abstract public boolean synchronize();

    abstract public boolean partialSynchronize(String cursorId);

    abstract public boolean authorization();

    abstract public boolean upload(UploadContext uplContext);

    abstract public boolean update(UpdateContext updContext);

    abstract public boolean delete(DeleteContext dlContext);

    abstract public boolean isSupportMethod(int methodType);

    abstract public boolean createFile(final String url, String cachePath) throws RemoteException;

    abstract public ContentValues getServiceValues();

    abstract public String getServiceName();

    /**
     * Calls from other processes run on binder pool threads, so subclass implementations may be
     * entered concurrently and off the main thread.
     */
    protected NwServiceProviderInterface.Stub mAidl = new NwServiceProviderInterface.Stub() {

        @Override
        public boolean synchronize() throws RemoteException {
            return NwMediaProvideService.this.synchronize();
        }

        @Override
        public boolean partialSynchronize(String cursorId) throws RemoteException {
            return NwMediaProvideService.this.partialSynchronize(cursorId);
        }

        @Override
        public boolean authorization() throws RemoteException {
            return NwMediaProvideService.this.authorization();
        }

        @Override
        public boolean upload(UploadContext uplContext) throws RemoteException {
            return NwMediaProvideService.this.upload(uplContext);
        }

        @Override
        public boolean update(UpdateContext updContext) throws RemoteException {
            return NwMediaProvideService.this.update(updContext);
        }

        @Override
        public boolean delete(DeleteContext dlContext) throws RemoteException {
            return NwMediaProvideService.this.delete(dlContext);
        }

        @Override
        public boolean isSupportMethod(int methodType) throws RemoteException {
            return NwMediaProvideService.this.isSupportMethod(methodType);
        }

        @Override
        public boolean createFile(String url, String cachePath) throws RemoteException {
            return NwMediaProvideService.this.createFile(url, cachePath);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        // register this service's info in the provider if it is not registered yet
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContentResolver cr = getContentResolver();
                String selections = "service_type=?";
                String[] selectArgs = {getServiceName()};
                Cursor cursor = cr.query(NwMediaStore.NW_SERVICE_INFO_URI,
                        null,
                        selections,
                        selectArgs,
                        null);

                try {
                    // A null cursor means the query failed, so no insert is tried; a count of zero
                    // means this service name has no row yet.
                    if ((cursor != null) && (cursor.getCount() == 0)) {
                        ContentValues values = getServiceValues();

                        if (values != null) {
                            cr.insert(NwMediaStore.NW_SERVICE_INFO_URI,
                                    values);
                        } else {
                            // Nothing is inserted in this case, so the service stays unregistered
                            // until a later onCreate finds valid values.
                            Log.e("NwMediaProvideService", "ContentValues got from getServiceValues() is null");
                        }
                    }
                } finally {
                    // Runs whether or not the insert succeeds, so the cursor is never left open.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same stub instance goes to every client.
        return mAidl;
    }
}
