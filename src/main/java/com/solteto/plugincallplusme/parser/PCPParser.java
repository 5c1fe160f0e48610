/*
 * Runs JSONToJava on the AsyncTask background thread and passes the result, which may be null, to
 * the callback's onSuccess on the main thread. Only the first JSON argument is parsed, and an
 * IOException from the callback is printed.
 */
package com.solteto.plugincallplusme.parser;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;

import org.json.JSONObject;

public class PCPParser<T> extends AsyncTask<JSONObject, Void, T> {
	private ICallback<T>	mCallback;
	private Class<T>		type;
	private Context			mContext;

	public PCPParser(Context aContext, Class<T> classType,
			ICallback<T> callback) {
		this.mContext = aContext;
		this.type = classType;
		this.mCallback = callback;
	}

	@Override
	protected void onPostExecute(T response) {
		try {
			mCallback.onSuccess(response);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected T doInBackground(JSONObject... params) {
		return  (new JSONToJava<T>()).acquireResponse(mContext,params[0], type);
	}
}
