/*
 * Orders sessions by lastMessageTime, newest first, for FragmentChatList.sortSessions.
 */
package com.valbelix.xueba.ui.chat;

import com.valbelix.xueba.entity.Session;

import java.util.Comparator;

class SessionTimeComparator implements Comparator {
    final FragmentChatList fragment;

    SessionTimeComparator(FragmentChatList fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public int compare(Object o1, Object o2) {
        return compareSessionTime((Session)o1, (Session)o2);
    }

    public int compareSessionTime(Session s1, Session s2) {
        if (s2.lastMessageTime == s1.lastMessageTime) {
            return 0;
        }

        // For times 100 and 200, compareSessionTime(s100, s200) returns 1, which puts the later
        // session ahead; equal times return 0.
        return (s2.lastMessageTime > s1.lastMessageTime) ? 1 : -1;
    }
}
