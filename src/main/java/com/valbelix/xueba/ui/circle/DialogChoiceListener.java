/*
 * Dialog button listener for an image slot in CommentListActivity. It records which choice opened
 * the dialog in pickIndex, then acts on the pressed button.
 */
package com.valbelix.xueba.ui.circle;

import android.content.DialogInterface;

import com.valbelix.xueba.config.PickImageManager;

class DialogChoiceListener implements DialogInterface.OnClickListener {
    final CommentListActivity activity;
    final int choice;

    DialogChoiceListener(CommentListActivity activity, int choice) {
        this.activity = activity;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // pickIndex is set before any branch runs, so it changes even when the image is removed or
        // an unknown button is pressed.
        activity.pickIndex = choice;
        // Button 0 opens the album for choice 0 and the camera for choice 1, keeping imagePath.
        // Button 1 removes the image.
        if (which == 0) {
            if (choice == 0) {
                PickImageManager.getInstance().pickFromAlbum(activity, null);
            } else if (choice == 1) {
                activity.imagePath = PickImageManager.getInstance().takePhoto(activity, null);
            }
        } else if (which == 1) {
            activity.onImageRemoved();
        }
    }
}
