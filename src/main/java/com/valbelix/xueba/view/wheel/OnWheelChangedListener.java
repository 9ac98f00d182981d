package com.valbelix.xueba.view.wheel;

/**
 * Told each time the current item of a WheelView changes, while it scrolls or when it is set.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
