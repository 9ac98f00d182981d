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
     * Read order must match write order: id, type, title, content, pic, addTime, commentCount,
     * url, then read as an int where only 1 is true.
     */
    public Article parseArticle(Parcel source) {
        Article article = new Article();
        article.id = source.readInt();
        article.type = source.readInt();
        article.title = source.readString();
        article.content = source.readString();
        article.pic = source.readString();
        article.addTime = source.readInt();
        article.commentCount = source.readInt();
        article.url = source.readString();
        article.read = source.readInt() == 1;
        return article;
    }

    public Article[] newArticleArray(int size) {
        return new Article[size];
    }
}
