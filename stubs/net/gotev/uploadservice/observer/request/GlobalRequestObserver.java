/* Small replacement of the upload library's (4.x) GlobalRequestObserver: registers its delegate for every upload (that API is not served on Maven Central). */
package net.gotev.uploadservice.observer.request;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalRequestObserver {

    /** Every registered delegate; each upload reports to all of them on the main thread. */
    public static final List<RequestObserverDelegate> DELEGATES = new CopyOnWriteArrayList<>();

    public GlobalRequestObserver(Context context, RequestObserverDelegate delegate) {
        DELEGATES.add(delegate);
    }
}
