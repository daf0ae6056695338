/*
 * Adapts an HTTP request to FileController.saveImage: it reads the fileName and content
 * parameters, turns missing or empty values into empty strings, and wraps the returned JSON string
 * in an ObjectView. FileControllerAdapter creates it with the shared FileController as host, which
 * onHandle casts back to make the call.
 */
package com.dravanex.taste.server.controller;

import android.content.Context;
import android.text.TextUtils;

import com.yanzhenjie.andserver.error.ParamMissingException;
import com.yanzhenjie.andserver.error.ParamValidateException;
import com.yanzhenjie.andserver.framework.MessageConverter;
import com.yanzhenjie.andserver.framework.cross.CrossOrigin;
import com.yanzhenjie.andserver.framework.handler.MappingHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.view.ObjectView;
import com.yanzhenjie.andserver.framework.view.View;
import com.yanzhenjie.andserver.http.HttpMethod;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yanzhenjie.andserver.http.multipart.MultipartRequest;

public final class FileControllerSaveImageHandler extends MappingHandler {
    private Object mHost;

    public FileControllerSaveImageHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        this.mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context)request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod httpMethod = request.getMethod();
        Object object = request.getAttribute("http.message.converter");
        MessageConverter messageConverter = (MessageConverter)(object != null && object instanceof MessageConverter ? (MessageConverter)object : null);
        MultipartRequest multipartRequest = request instanceof MultipartRequest ? (MultipartRequest)request : null;
        if (httpMethod.allowBody()) {
            request.getBody();
        }

        this.getPathVariable(path);
        object = request.getParameter("fileName");
        // An absent fileName becomes "", which saveImage replaces with a generated name.
        if (TextUtils.isEmpty(((CharSequence)object))) {
            object = "";
        }

        String fileName;
        try {
            // Any Throwable from the conversion is rethrown as ParamValidateException.
            fileName = String.valueOf(object);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }

        object = request.getParameter("content");
        // A missing or empty content becomes "", which saveImage answers with code 30001.
        if (TextUtils.isEmpty(((CharSequence)object))) {
            object = "";
        }

        String content;
        try {
            content = String.valueOf(object);
        } catch (Throwable e) {
            throw new ParamValidateException(e);
        }

        // The cast holds because FileControllerAdapter builds this handler with its
        // FileController; save errors come back as codes inside the returned JSON string.
        object = ((FileController)this.mHost).saveImage(request, response, fileName, content);
        // The true flag marks the result as response body content rather than a view to resolve.
        return new ObjectView(true, object);
    }
}
