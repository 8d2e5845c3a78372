/*
 * Declares an abstract Android service base class whose binding always yields no binder.
 */
package jp.co.dalteza.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class AbstractDicService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes any bindService request get no interface, so subclasses can only be
        // started, unless they override this.
        return null;
    }
}
