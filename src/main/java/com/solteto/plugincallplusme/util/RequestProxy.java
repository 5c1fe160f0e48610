/*
 * Gives every request a fixed retry policy, then queues it on one lazily created Volley queue that
 * the whole process shares.
 */
package com.solteto.plugincallplusme.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class RequestProxy {
	// One queue for the process: each new queue starts dispatcher threads that are never stopped.
	private static RequestQueue sRequestQueue = null;
	
	public void addRequest(Context context, Request request) {
		request.setRetryPolicy(getRetryPolicy());
		// Locking on the class means concurrent first calls build only one queue. Using the
		// application context keeps the queue from holding an activity.
		synchronized (RequestProxy.class) {
			if (sRequestQueue == null) {
				sRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
			}
		}
		sRequestQueue.add(request);
	}
	
	private RetryPolicy getRetryPolicy() {
		// The first attempt waits 20 s. With one retry and a backoff multiplier of 1.0,
		// DefaultRetryPolicy grows the timeout to 20000 + 20000 = 40000 ms for the second attempt.
		int socketTimeout = 20000;
		return new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
	}
}
