/*
 * Serves an upload request. It reads the required parameters fileName, fileExtension and content,
 * passes them with the request and response to PicController.uploadPicture, and wraps the returned
 * string in an ObjectView. A missing parameter raises ParamMissingException before the controller
 * runs.
 */
package com.yolanda.jsbridgelib.server.controller;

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

public final class PicControllerUploadPictureHandler extends MappingHandler {

    private Object mHost;

    public PicControllerUploadPictureHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
        super(host, mapping, addition, crossOrigin);
        mHost = host;
    }

    @Override
    protected View onHandle(HttpRequest request, HttpResponse response) throws Throwable {
        Context context = (Context) request.getAttribute("android.context");
        String path = request.getPath();
        HttpMethod method = request.getMethod();
        Object converterObj = request.getAttribute("http.message.converter");
        MessageConverter converter = null;
        if (converterObj != null && converterObj instanceof MessageConverter) {
            converter = (MessageConverter) converterObj;
        }
        MultipartRequest multipart = null;
        if (request instanceof MultipartRequest) {
            multipart = (MultipartRequest) request;
        }
        // The body is read only when the request's HTTP method allows one.
        if (method.allowBody()) {
            request.getBody();
        }
        getPathVariable(path);
        String argFileName;
        String param0 = request.getParameter("fileName");
        // TextUtils.isEmpty treats null and "" alike, so fileName= with no value fails the same
        // way as an absent fileName.
        if (TextUtils.isEmpty(param0)) {
            throw new ParamMissingException("fileName");
        } else {
            try {
                // String.valueOf of a non-null String returns that same text.
                argFileName = String.valueOf(param0);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }
        // Parameters are checked in order, so a request lacking both fileName and fileExtension
        // reports only fileName.
        String argFileExtension;
        String param1 = request.getParameter("fileExtension");
        if (TextUtils.isEmpty(param1)) {
            throw new ParamMissingException("fileExtension");
        } else {
            try {
                argFileExtension = String.valueOf(param1);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }
        String argContent;
        String param2 = request.getParameter("content");
        if (TextUtils.isEmpty(param2)) {
            throw new ParamMissingException("content");
        } else {
            try {
                argContent = String.valueOf(param2);
            } catch (Throwable e) {
                throw new ParamValidateException(e);
            }
        }
        // mHost is stored as Object and cast back to PicController, which is the host type the
        // adapter passes in.
        String result = ((PicController) mHost).uploadPicture(request, response, argFileName, argFileExtension, argContent);
        // The controller's string result becomes the view's body object.
        return new ObjectView(true, result);
    }
}
