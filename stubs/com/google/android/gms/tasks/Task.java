// Stand-in for Play services' Task (not served here): an already finished task whose
// listeners are called on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
	private final T mResult;
	private final Exception mException;

	public Task(T result, Exception exception) {
		mResult = result;
		mException = exception;
	}

	public boolean isSuccessful() {
		return mException == null;
	}

	public T getResult() {
		if (mException != null) {
			// Play services throws RuntimeExecutionException here, not IllegalStateException.
			throw new IllegalStateException(mException);
		}
		return mResult;
	}

	public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
		return this;
	}
}
