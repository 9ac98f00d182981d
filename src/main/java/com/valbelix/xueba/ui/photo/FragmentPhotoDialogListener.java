/*
 * Click listener for a choice dialog that starts image picking for the photo fragment through the
 * PickImageManager singleton.
 */
package com.valbelix.xueba.ui.photo;

import android.content.DialogInterface;

import com.valbelix.xueba.config.PickImageManager;

class FragmentPhotoDialogListener implements DialogInterface.OnClickListener {

    final FragmentPhoto fragment;

    FragmentPhotoDialogListener(FragmentPhoto fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Choice 0 takes a photo and keeps the returned path on the fragment; choice 1 opens the
        // album and stores no path; any other index does nothing.
        if (which == 0) {
            fragment.imagePath = PickImageManager.getInstance().takePhoto(
                    fragment.getActivity(), fragment);
        } else if (which == 1) {
            PickImageManager.getInstance().pickFromAlbum(fragment.getActivity(), fragment);
        }
    }
}
