/*
 * Routes GET on /api/v1/test to FileController.testGet and returns its fixed text as the response
 * body through an ObjectView. It follows the same steps as the save-image handler but reads no
 * parameters, and the cast relies on FileControllerAdapter passing its shared FileController as
 * host.
 */
package com.dravanex.taste.server.controller;

import android.content.Context;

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

public final class FileControllerTestGetHandler extends MappingHandler {
    private Object mHost;

    public FileControllerTestGetHandler(Object host, Mapping mapping, Addition addition, CrossOrigin crossOrigin) {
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

        // The result is not used, since the test path declares no variables.
        this.getPathVariable(path);
        // testGet declares IOException, which leaves onHandle through its throws Throwable clause.
        object = ((FileController)this.mHost).testGet();
        return new ObjectView(true, object);
    }
}
