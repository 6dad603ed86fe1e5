/*
 * Holds one grid cell's bitmap and a name that stays the empty string, since nothing here changes
 * it.
 */
package com.quameto.android.solitaires;

import android.graphics.Bitmap;

class RecyclerItemObject {
    private final Bitmap image;
    private String name = "", message;

    RecyclerItemObject(Bitmap image) {
        this.image = image;
        message = "";
    }

    public String getName() {
        return name;
    }
    public Bitmap getImage() {
        return image;
    }
}
