/*
 * Extends MatrixCursor so extras can be attached and read back; it starts with the shared empty
 * Bundle until setExtras stores the given one.
 */
package com.sonyericsson.socialengine.plugins.picasa;

import android.database.MatrixCursor;
import android.os.Bundle;

/**
 * MatrixCursor that can carry a Bundle of extras.
 */

public class OnlineCursor extends MatrixCursor {

    private Bundle mExtras = Bundle.EMPTY;

    public OnlineCursor(String[] columnNames) {
        super(columnNames);
    }

    @Override
    public Bundle getExtras() {
        return mExtras;
    }

    @Override
    public void setExtras(Bundle extras) {
        mExtras = extras;
    }
}
