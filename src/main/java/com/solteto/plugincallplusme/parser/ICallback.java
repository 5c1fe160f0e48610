package com.solteto.plugincallplusme.parser;

import java.io.IOException;

/**
 * 
 * @param <T>
 *            parsed response type
 */
public interface ICallback<T> {
	/**
	 * PCPParser passes the parse result straight through, so response can be null.
	 */
	public void onSuccess(T response) throws IOException;

	public void onFailure(String message);
}
