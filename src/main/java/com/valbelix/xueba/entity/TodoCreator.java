package com.valbelix.xueba.entity;

import android.os.Parcel;
import android.os.Parcelable;

final class TodoCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return parseTodo(source);
    }

    @Override
    public Object[] newArray(int size) {
        return newTodoArray(size);
    }

    /**
     * Read order must match write order: id, content, then checked as an int where only 1 means
     * true.
     */
    public Todo parseTodo(Parcel source) {
        Todo todo = new Todo();
        todo.id = source.readInt();
        todo.content = source.readString();
        todo.checked = source.readInt() == 1 ? true : false;
        return todo;
    }

    public Todo[] newTodoArray(int size) {
        return new Todo[size];
    }
}
