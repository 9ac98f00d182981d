package com.valbelix.xueba.database;

import com.valbelix.xueba.entity.favor.Favor;

import java.util.List;

/**
 * Storage for Favor entries keyed by id, optionally narrowed by type and param.
 */
public interface ListingStore {

    public void saveItem(Favor favor);

    public void saveByIdAndType(long id, int type, String param);

    public boolean saveItems(List items);

    public boolean deleteById(long id);

    public boolean deleteByIdAndType(long id, int type, String param);
    
    public boolean deleteItems(List items);

    public List getByIdAndTypes(long id, int[] types);

    public List getByIdList(long id);
}
