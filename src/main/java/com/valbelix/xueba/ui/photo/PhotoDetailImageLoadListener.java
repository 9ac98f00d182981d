package com.valbelix.xueba.ui.photo;

import android.graphics.Bitmap;
import android.view.View;

class PhotoDetailImageLoadListener extends com.b.a.b.a.j {

    final PhotoDetailView view;

    PhotoDetailImageLoadListener(PhotoDetailView view) {
        this.view = view;
    }

    @Override
    public void a(String s, View view2, Bitmap bitmap) {
        super.a(s, view2, bitmap);
        // Hides the progress bar after the base handler runs; the failure overload below does the
        // same, so a failed load does not leave it visible.
        view.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void a(String s, View view2, com.b.a.b.a.a_2 failReason) {
        super.a(s, view2, failReason);
        view.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void a(String s, View view2) {
        super.a(s, view2);
    }
}
