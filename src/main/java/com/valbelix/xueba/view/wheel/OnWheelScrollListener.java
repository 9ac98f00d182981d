package com.valbelix.xueba.view.wheel;

/**
 * Told when a WheelView starts scrolling and when it comes to rest; every start is followed by
 * exactly one finish.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
