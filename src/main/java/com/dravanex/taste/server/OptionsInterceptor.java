/*
 * Runs before a matched handler: it applies AllowOrigin's headers to each intercepted response,
 * then answers OPTIONS requests with status 200 itself, while other methods go on to their
 * handler.
 */
package com.dravanex.taste.server;

import androidx.annotation.NonNull;

import com.yanzhenjie.andserver.framework.HandlerInterceptor;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.StatusCode;

public class OptionsInterceptor implements HandlerInterceptor {
    @Override
    public boolean onIntercept(@NonNull HttpRequest request, @NonNull HttpResponse response, @NonNull RequestHandler handler) {
        AllowOrigin.INSTANCE.allow(response);
        if ("OPTIONS".equals(request.getMethod().value())) {
            response.setStatus(StatusCode.SC_OK);
            // Returning true tells AndServer the request is finished here, so the handler is
            // skipped.
            return true;
        }
        return false;
    }
}
