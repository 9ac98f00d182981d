/*
 * Base activity that forwards its create, start, stop and destroy callbacks to registered
 * LifecycleListener objects, in each case after the framework's own handling. LifecycleAdapter
 * supplies empty implementations, so a listener can override only the callbacks it needs. The
 * search key is turned off by returning false from onSearchRequested.
 */
package com.valbelix.xueba.ui.profile;

import android.content.res.Configuration;
import android.os.Bundle;

import com.valbelix.xueba.ui.BaseBrightnessActivity;

import java.util.ArrayList;

public class CropImageBaseActivity extends BaseBrightnessActivity{
	/**
	 * Holds each listener at most once, in registration order, which is also the order in which
	 * callbacks run.
	 */
	private final ArrayList lifecycleListeners = new ArrayList();

	public static interface LifecycleListener{
		void onHostCreate(CropImageBaseActivity activity);
		void onHostDestroy(CropImageBaseActivity activity);
		void onHostStart(CropImageBaseActivity activity);
		void onHostStop(CropImageBaseActivity activity);
	}
	
	public static class LifecycleAdapter implements LifecycleListener {
		@Override
		public void onHostCreate(CropImageBaseActivity activity) {
		}

		@Override
		public void onHostDestroy(CropImageBaseActivity activity) {
		}
		
		@Override
		public void onHostStart(CropImageBaseActivity activity) {
		}
		
		@Override
		public void onHostStop(CropImageBaseActivity activity) {
		}
	}
	
	public void addLifecycleListener(LifecycleListener listener){
		if(!lifecycleListeners.contains(listener))
			lifecycleListeners.add(listener);
	}
	
	public void removeLifecycleListener(LifecycleListener listener){
		lifecycleListeners.remove(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only listeners added before this point receive onHostCreate; a listener added in a
		// subclass onCreate after super.onCreate misses it.
		for(LifecycleListener listener : (ArrayList<LifecycleListener>) lifecycleListeners){
			listener.onHostCreate(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners must not add or remove listeners inside a callback, because changing the
		// ArrayList during this for-each loop makes its iterator throw
		// ConcurrentModificationException.
		for(LifecycleListener listener : (ArrayList<LifecycleListener>) lifecycleListeners){
			listener.onHostDestroy(this);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		for(LifecycleListener listener : (ArrayList<LifecycleListener>) lifecycleListeners){
			listener.onHostStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for(LifecycleListener listener : (ArrayList<LifecycleListener>) lifecycleListeners){
			listener.onHostStop(this);
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
