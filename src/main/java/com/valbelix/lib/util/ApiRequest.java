package com.valbelix.lib.util;

import android.os.AsyncTask;

/**
 * Base of the app's background tasks: an AsyncTask whose work runs on a pool thread and whose
 * results come back on the main looper, with an optional ResultCallback told of the start, the
 * result and a cancel.
 *
 * Subclasses override one hook of each kind; each hook's default calls the next one, so whichever
 * is overridden takes part:
 * work: doInBackground() -> runInBackground() -> runTask() -> doWork() -> doRequest() -> request()
 * -> fetchData() -> performRequest() -> fetchForum() (null);
 * before: onPreExecute() -> onPrepare() -> onStart() -> onTaskStart() -> onPublishStart()
 * -> showProgress() -> callback.onStart();
 * after: onPostExecute(r) -> onResult(r) -> onFinish(r) -> onFinished(r) -> onTaskFinished(r)
 * -> onComplete(r) -> callback.onResult(r);
 * cancel: onCancelled() -> callback.onCancelled().
 */
public abstract class ApiRequest<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	/**
	 * Told of a task's start, result and cancel, on the main thread. Every method has a default,
	 * so an implementation writes only those it needs.
	 */
	public interface ResultCallback<T> {
		default void onStart() {
			onPreExecute();
		}

		default void onPreExecute() {
		}

		default void onResult(T result) {
			handleResult(result);
		}

		default void handleResult(T result) {
		}

		default void onCancelled() {
		}
	}

	private ResultCallback<Result> callback;

	public void setCallback(ResultCallback callback) {
		this.callback = callback;
	}

	public void setListener(ResultCallback callback) {
		setCallback(callback);
	}

	public void setResultCallback(ResultCallback callback) {
		setCallback(callback);
	}

	/** Starts the task on AsyncTask's pool, so tasks run side by side. */
	public void executeTask(Params... params) {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}

	public void start(Params... params) {
		executeTask(params);
	}

	public void startTask(Params... params) {
		executeTask(params);
	}

	/** True from execute until the result (or the cancel) has been delivered. */
	public boolean isRunning() {
		return getStatus() == Status.RUNNING;
	}

	public boolean cancelTask(boolean mayInterruptIfRunning) {
		return cancel(mayInterruptIfRunning);
	}

	public boolean isCanceled() {
		return isCancelled();
	}

	/** Publishes progress from outside the task (e.g. a download listener). */
	public void onProgress(Progress... values) {
		publishProgress(values);
	}

	@Override
	protected Result doInBackground(Params... params) {
		return doInBackground();
	}

	protected Result doInBackground() {
		return runInBackground();
	}

	protected Result runInBackground() {
		return runTask();
	}

	protected Result runTask() {
		return doWork();
	}

	protected Result doWork() {
		return doRequest();
	}

	protected Result doRequest() {
		return request();
	}

	protected Result request() {
		return fetchData();
	}

	protected Result fetchData() {
		return performRequest();
	}

	protected Result performRequest() {
		return fetchForum();
	}

	protected Result fetchForum() {
		return null;
	}

	@Override
	protected void onPreExecute() {
		onPrepare();
	}

	protected void onPrepare() {
		onStart();
	}

	protected void onStart() {
		onTaskStart();
	}

	protected void onTaskStart() {
		onPublishStart();
	}

	protected void onPublishStart() {
		showProgress();
	}

	protected void showProgress() {
		if (callback != null) {
			callback.onStart();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		onResult(result);
	}

	protected void onResult(Result result) {
		onFinish(result);
	}

	protected void onFinish(Result result) {
		onFinished(result);
	}

	protected void onFinished(Result result) {
		onTaskFinished(result);
	}

	protected void onTaskFinished(Result result) {
		onComplete(result);
	}

	protected void onComplete(Result result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}

	@Override
	protected void onCancelled() {
		if (callback != null) {
			callback.onCancelled();
		}
	}
}
