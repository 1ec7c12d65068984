/*
 * Bound service whose binder answers every transaction the same way, whatever the transaction
 * code. It replies with the int the caller sent, then the "openudid" string from this app's
 * private preferences, or null when none is stored.
 */
package org.velreren.video.util.udid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class OpenUDID_service extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                SharedPreferences preferences = getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE);
                // The reply holds the echoed int first and the ID second, so a caller must read
                // them in that order.
                reply.writeInt(data.readInt());
                reply.writeString(preferences.getString("openudid", null));
                return true;
            }
        };
    }
}
