/*
 * Generic favorites contract keyed by an id, an int type and a string param, with markSynced,
 * needsRefresh and getUnsynced tracking sync state.
 */
package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.favor.Favor;

import java.util.List;

public interface ListingStore<T> {

    public void addFavor(Favor favor);

    public void removeFavor(long id, int type, String param);

    public boolean markSynced(List<T> items);

    public boolean needsRefresh(long id);

    public boolean isFavored(long id, int type, String param);
    
    public boolean save(List<T> items);

    public List<T> getFavors(long id, int[] types);

    public List<T> getUnsynced(long id);
}
