/*
 * Builds the AndServer route table for one endpoint. It maps the upload path, with and without a
 * trailing slash, for POST, GET, OPTIONS, DELETE and PUT, to a PicControllerUploadPictureHandler.
 * That handler wraps the single PicController created here. The framework reads the table through
 * getMappingMap and the controller through getHost.
 */
package com.yolanda.jsbridgelib.server.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PicControllerAdapter extends MappingAdapter {

    private PicController mHost;

    private Map<Mapping, RequestHandler> mMappingMap;

    public PicControllerAdapter() {
        mHost = new PicController();
        // LinkedHashMap keeps mappings in insertion order.
        mMappingMap = new LinkedHashMap<>();
        Mapping m0 = new Mapping();
        Path p0 = new Path();
        p0.addRule("/api/v1/file/upload");
        p0.addRule("/api/v1/file/upload/");
        m0.setPath(p0);
        Method m1 = new Method();
        m1.addRule("POST");
        m1.addRule("GET");
        m1.addRule("OPTIONS");
        m1.addRule("DELETE");
        m1.addRule("PUT");
        m0.setMethod(m1);
        // The Addition is left empty and the cross-origin argument is null, so the handler gets no
        // extra mapping attributes and no cross-origin settings.
        Addition a0 = new Addition();
        mMappingMap.put(m0, new PicControllerUploadPictureHandler(mHost, m0, a0, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return mMappingMap;
    }

    @Override
    protected PicController getHost() {
        return mHost;
    }
}
