package com.sysabex.sdk.webaccess;

import com.sysabex.sdk.webaccess.parameters.Response;

/**
 * Answer to a WebClient request. It is called on the request's background thread; callers that
 * touch the UI post to their own Handler.
 */
public interface IWebListener {
	void onResponse(Response response);
}
