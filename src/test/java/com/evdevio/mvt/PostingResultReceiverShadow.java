package com.evdevio.mvt;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sending thread; Android
 * posts it to the receiver's handler. This one runs Android's send, so results from a service's
 * worker thread reach the activity on the main thread, as on a device.
 */
@Implements(ResultReceiver.class)
public class PostingResultReceiverShadow {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        reflector(Sender.class, real).send(resultCode, resultData);
    }

    @ForType(ResultReceiver.class)
    interface Sender {
        @Direct
        void send(int resultCode, Bundle resultData);
    }
}
