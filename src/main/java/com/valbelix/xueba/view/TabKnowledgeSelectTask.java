/*
 * Runnable that scrolls the tab indicator to the index it was given at construction.
 */
package com.valbelix.xueba.view;

class TabKnowledgeSelectTask implements Runnable {

    final TabKnowledgePageIndicator indicator;

    final int index;

    TabKnowledgeSelectTask(TabKnowledgePageIndicator indicator, int index) {
        this.indicator = indicator;
        this.index = index;
    }

    @Override
    public void run() {
        indicator.scrollToTab(index);
    }

}
