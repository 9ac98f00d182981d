package com.valbelix.xueba.ui.circle;

import com.valbelix.xueba.entity.circle.Forum;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory copy of the forums opened in this process, keyed by forum id; a later put of the same
 * id replaces the earlier copy.
 */
class ForumCache {
    private static final Map<Integer, Forum> forums = new HashMap<Integer, Forum>();

    static synchronized void put(Forum forum) {
        forums.put(forum.forumId, forum);
    }
}
