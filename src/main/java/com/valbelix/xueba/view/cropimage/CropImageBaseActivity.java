/*
 * A base activity that relays lifecycle events to registered listeners. Each of onCreate, onStart,
 * onStop and onDestroy calls super first, then tells every listener in the order they were added.
 * LifecycleAdapter gives empty versions of all four callbacks, so a listener can override only the
 * ones it needs.
 */
package com.valbelix.xueba.view.cropimage;

import android.content.res.Configuration;
import android.os.Bundle;

import com.valbelix.xueba.ui.BaseBrightnessActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class CropImageBaseActivity extends BaseBrightnessActivity {
	/**
	 * Holds LifecycleListener objects; addLifecycleListener skips duplicates, so each listener is
	 * called at most once per event.
	 */
	private final ArrayList lifecycleListeners = new ArrayList();

	public static class LifecycleAdapter implements LifecycleListener {
		@Override
		public void onActivityCreate(CropImageBaseActivity activity) {
		}

		@Override
		public void onActivityDestroy(CropImageBaseActivity activity) {
		}

		@Override
		public void onActivityStart(CropImageBaseActivity activity) {
		}

		@Override
		public void onActivityStop(CropImageBaseActivity activity) {
		}
	}

	public static interface LifecycleListener {
		void onActivityCreate(CropImageBaseActivity activity);

		void onActivityDestroy(CropImageBaseActivity activity);

		void onActivityStart(CropImageBaseActivity activity);

		void onActivityStop(CropImageBaseActivity activity);
	}

	public void addLifecycleListener(LifecycleListener listener) {
		// Adding the same listener twice keeps a single entry, so one removeLifecycleListener call
		// drops it fully.
		if (!lifecycleListeners.contains(listener)) {
			lifecycleListeners.add(listener);
		}
	}

	public void removeLifecycleListener(LifecycleListener listener) {
		lifecycleListeners.remove(listener);
	}

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		for (Iterator i = lifecycleListeners.iterator(); i.hasNext();) {
			((LifecycleListener) i.next()).onActivityCreate(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (Iterator i = lifecycleListeners.iterator(); i.hasNext();) {
			((LifecycleListener) i.next()).onActivityDestroy(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (Iterator i = lifecycleListeners.iterator(); i.hasNext();) {
			((LifecycleListener) i.next()).onActivityStart(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (Iterator i = lifecycleListeners.iterator(); i.hasNext();) {
			((LifecycleListener) i.next()).onActivityStop(this);
		}
	}

	@Override
	public boolean onSearchRequested() {
		// Returning false turns off the search key's search UI for these screens.
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
