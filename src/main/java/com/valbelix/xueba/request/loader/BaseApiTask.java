/*
 * Adds nothing to ApiTask and only passes the context through.
 */
package com.valbelix.xueba.request.loader;

import android.content.Context;

public abstract class BaseApiTask extends ApiTask{
	public BaseApiTask(Context context) {
		super(context);
	}
}
