/*
 * Adapts Article's own parcel creator to the untyped Parcelable.Creator interface, taking objects
 * from Article.CREATOR and building arrays here.
 */
package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class ArticleCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseArticle(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newArticleArray(size);
    }

    /**
     * Reads what Article.writeToParcel wrote, through Article's own creator.
     */
    public Article parseArticle(Parcel source) {
        return Article.CREATOR.createFromParcel(source);
    }

    /**
     * Slots start null, and a negative size throws NegativeArraySizeException.
     */
    public Article[] newArticleArray(int size) {
        return new Article[size];
    }
}
