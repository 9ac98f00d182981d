/*
 * A Runnable that, when it runs, makes the guide activity adjust its layout.
 */
package com.valbelix.xueba.ui;

class GuideFinishRunnable implements Runnable {
    final GuideActivity guideActivity;
    
    GuideFinishRunnable(GuideActivity activity) {
        guideActivity = activity;
    }
    
    @Override
    public void run() {
        guideActivity.adjustLayout();
    }
}
