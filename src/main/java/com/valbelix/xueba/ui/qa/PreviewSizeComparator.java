/*
 * Orders camera sizes by area, largest first, by subtracting the first size's area from the
 * second's.
 */
package com.valbelix.xueba.ui.qa;

import android.hardware.Camera;

import java.util.Comparator;

class PreviewSizeComparator implements Comparator{

	final XuebaSurfaceView view;
	
	PreviewSizeComparator(XuebaSurfaceView view){
		this.view = view;
	}
	
	@Override
	public int compare(Object lhs, Object rhs) {
		return compareSizes((Camera.Size)lhs, (Camera.Size)rhs);
	}
	
	public int compareSizes(Camera.Size s1, Camera.Size s2){
		// Example: 640x480 against 800x600 gives 480000 - 307200, which is positive, so 800x600
		// sorts first.
		return s2.height * s2.width - s1.height * s1.width;
	}

}
