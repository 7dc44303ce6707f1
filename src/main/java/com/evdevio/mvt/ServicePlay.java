/*
 * Abstract Service base whose subclasses must implement setPosition(int) and stopMusic().
 */
package com.evdevio.mvt;

import android.app.Service;

public abstract class ServicePlay extends Service {
    abstract void setPosition(int pos);

    abstract void stopMusic();
}
