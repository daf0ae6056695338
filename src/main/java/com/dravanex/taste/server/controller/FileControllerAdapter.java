/*
 * Builds the routing table for FileController: each Mapping lists accepted paths and methods and
 * maps to a handler that calls one controller method. Both handlers receive the single mHost
 * instance, and AndServer reads the table and host through getMappingMap and getHost.
 */
package com.dravanex.taste.server.controller;

import com.yanzhenjie.andserver.framework.handler.MappingAdapter;
import com.yanzhenjie.andserver.framework.handler.RequestHandler;
import com.yanzhenjie.andserver.framework.mapping.Addition;
import com.yanzhenjie.andserver.framework.mapping.Mapping;
import com.yanzhenjie.andserver.framework.mapping.Method;
import com.yanzhenjie.andserver.framework.mapping.Mime;
import com.yanzhenjie.andserver.framework.mapping.Path;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FileControllerAdapter extends MappingAdapter {

    private FileController mHost = new FileController();
    /**
     * LinkedHashMap keeps the upload mapping ahead of the test mapping in iteration order.
     */
    private Map<Mapping, RequestHandler> mMappingMap = new LinkedHashMap<>();

    /**
     * Upload accepts its path with or without a trailing slash and five methods, and its one Mime
     * rule, multipart/form-data, is set as the produce type.
     */
    public FileControllerAdapter() {
        Mapping mapping0 = new Mapping();
        Path path0 = new Path();
        path0.addRule("/api/v1/file/upload");
        path0.addRule("/api/v1/file/upload/");
        mapping0.setPath(path0);
        Method method0 = new Method();
        method0.addRule("POST");
        method0.addRule("GET");
        method0.addRule("OPTIONS");
        method0.addRule("DELETE");
        method0.addRule("PUT");
        mapping0.setMethod(method0);
        Mime mime0 = new Mime();
        mime0.addRule("multipart/form-data");
        mapping0.setProduce(mime0);
        Addition addition0 = new Addition();
        // A null CrossOrigin attaches no per-route cross-origin rule; saveImage and
        // OptionsInterceptor apply AllowOrigin themselves.
        mMappingMap.put(mapping0, new com.dravanex.taste.server.controller.FileControllerSaveImageHandler(mHost, mapping0, addition0, null));
        Mapping mapping1 = new Mapping();
        Path path1 = new Path();
        path1.addRule("/api/v1/test/");
        path1.addRule("/api/v1/test");
        mapping1.setPath(path1);
        Method method1 = new Method();
        method1.addRule("GET");
        mapping1.setMethod(method1);
        Addition addition1 = new Addition();
        mMappingMap.put(mapping1, new com.dravanex.taste.server.controller.FileControllerTestGetHandler(mHost, mapping1, addition1, null));
    }

    @Override
    protected Map<Mapping, RequestHandler> getMappingMap() {
        return this.mMappingMap;
    }

    @Override
    protected FileController getHost() {
        return this.mHost;
    }
}
