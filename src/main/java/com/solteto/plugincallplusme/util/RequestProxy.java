package com.solteto.plugincallplusme.util;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class RequestProxy {
	
	public void addRequest(Context context, Request request) {
		request.setRetryPolicy(getRetryPolicy());
		Volley.newRequestQueue(context).add(request);
	}
	
	private RetryPolicy getRetryPolicy() {
		int socketTimeout = 20000;
		// 20 s timeout and one retry. With multiplier 1.0, Volley gives the retry 40 s.
		RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
		
		return policy;
	}
}
