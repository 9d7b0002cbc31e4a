/*
 * Background task typed to take String arguments and deliver a Bitmap. Its background step returns
 * null.
 */
package com.sydalia.www.Classes;

import android.graphics.Bitmap;
import android.os.AsyncTask;

class DownloadImage extends AsyncTask<String,Void,Bitmap> {
    @Override
    protected Bitmap doInBackground(String... params) {
        return null;
    }
}
