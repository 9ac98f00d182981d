/*
 * Extends BaseActivity with a registry of LifecycleListener objects that are told about start,
 * stop and destroy, each only after the superclass has handled that event. Callers register with
 * addListener and unregister with removeListener. Search requests are refused by returning false.
 */
package com.valbelix.xueba.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;

public class MonitoredActivity extends BaseActivity {
	private final ArrayList<LifecycleListener> listeners = new ArrayList<LifecycleListener>();
	
	public final void addListener(LifecycleListener listener) {
		// contains uses equals, so a second add of the same listener is ignored and it still gets
		// each event once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public final void removeListener(LifecycleListener listener) {
		listeners.remove(listener);
	}

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	for (LifecycleListener listener : listeners) {}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners should not add or remove themselves from inside a callback, because the list
		// is being iterated at that moment.
		for (LifecycleListener listener : listeners) {
		    listener.onDestroy();
		}
	}
	
	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		for (LifecycleListener listener : listeners) {
			listener.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		for (LifecycleListener listener : listeners) {
			listener.onStop();
		}
	}
}
