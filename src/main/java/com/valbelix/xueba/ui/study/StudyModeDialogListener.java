/*
 * Confirm handler for the study-mode hint dialog. Confirming turns the mode_study_hint preference
 * off and runs the fragment's punishment hint check. When the fragment sits in a
 * StudyGuideActivity, it also triggers that activity's right-click action. Cancel does nothing.
 */
package com.valbelix.xueba.ui.study;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.util.DialogUtils;

class StudyModeDialogListener implements DialogUtils.ConfirmListener {
    final FragmentStudyMode fragment;

    StudyModeDialogListener(FragmentStudyMode fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onConfirm() {
        PreferenceHelper.getInstance(fragment.context).putBoolean("mode_study_hint", false);
        fragment.checkPunishHint();
        if (fragment.getActivity() instanceof StudyGuideActivity)
            ((StudyGuideActivity) fragment.getActivity()).onRightClick();
    }
}
