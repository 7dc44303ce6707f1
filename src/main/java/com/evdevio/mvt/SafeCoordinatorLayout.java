/*
 * Keeps the CoordinatorLayout's saved view state inside a Parcelable of its own, so restoring
 * reads it back through a constructor that supplies a class loader when the framework passes none.
 * onSaveInstanceState wraps the parent's SavedState, and onRestoreInstanceState unwraps it before
 * handing it to the parent. The wrapper writes exactly the wrapped state's parcel data and reads
 * it back the same way, so it adds nothing to the saved bytes.
 */
package com.evdevio.mvt;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;

public class SafeCoordinatorLayout extends CoordinatorLayout {

    public SafeCoordinatorLayout(Context context) {
        super(context);
    }
    public SafeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public SafeCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // Only a CoordinatorLayout.SavedState is wrapped; any other value, null included, is
        // returned unchanged and later reaches the else branch of onRestoreInstanceState as is.
        if (superState instanceof CoordinatorLayout.SavedState)
            return new SavedState((CoordinatorLayout.SavedState) superState);
        return superState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof SavedState) {
            SavedState ss = (SavedState)state;
            // The parent only understands its own SavedState, so the wrapper must be removed
            // before calling super.
            super.onRestoreInstanceState(ss.wrappedState);
        } else
            super.onRestoreInstanceState(state);
    }

    protected static class SavedState implements Parcelable {
        final CoordinatorLayout.SavedState wrappedState;
        public SavedState(Parcel in, ClassLoader loader) {
            ClassLoader classLoader = loader;
            // With a null loader, nested parcelables in the parent state could not be resolved, so
            // the loader that defined CoordinatorLayout is used instead.
            if(loader == null)
                classLoader = CoordinatorLayout.class.getClassLoader();
            this.wrappedState = new CoordinatorLayout.SavedState(in,classLoader);
        }
        @Override
        public int describeContents() {
            return wrappedState.describeContents();
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Delegating keeps the parcel layout identical to what the (Parcel, ClassLoader)
            // constructor reads back.
            this.wrappedState.writeToParcel(dest,flags);
        }
        public SavedState(CoordinatorLayout.SavedState wrappedState) {
            this.wrappedState = wrappedState;
        }
        /**
         * The compat creator passes the framework's class loader, possibly null, straight into the
         * constructor above.
         */
        public static final Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                return new SavedState(in, loader);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        });

    }
}
