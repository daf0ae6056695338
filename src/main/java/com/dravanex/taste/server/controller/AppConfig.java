/*
 * Configures the embedded web server: it prepares the server directory, serves the app's
 * files/dist folder as a website, lets the JS bridge library add its own path, and sets multipart
 * upload limits. All steps share one try block, so a failure is logged and every later step is
 * skipped; for example, an exception from initServerDir leaves no website or multipart settings
 * registered.
 */
package com.dravanex.taste.server.controller;

import android.content.Context;

import com.dravanex.plus.qnlogutils.QNLogConstant;
import com.dravanex.plus.qnlogutils.QNLoggerUtils;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.config.WebConfig;
import com.yanzhenjie.andserver.framework.website.StorageWebsite;
import com.yolanda.health.qingniuplus.server.controller.H5ZipOperator;
import com.yolanda.jsbridgelib.common.JsLibrary;

import java.io.File;

public class AppConfig implements WebConfig {

    @Override
    public void onConfig(Context context, Delegate delegate) {
        try {
            H5ZipOperator.INSTANCE.initServerDir(context);
            String serverDocDir = new File(context.getFilesDir(), "dist").getAbsolutePath();
            QNLoggerUtils.INSTANCE.recordLog(QNLogConstant.INSTANCE.getTAG_H5(), "AppConfig", "本地服务器根目录: " + serverDocDir);
            delegate.addWebsite(new StorageWebsite(serverDocDir));
            JsLibrary.INSTANCE.initJsLibServerPath(context, delegate);

            // Limits in bytes: 200*1024*1024 = 209,715,200 for all files of a request, 52,428,800
            // per file, and 10,240 bytes held in memory before the temp directory is used.
            Multipart multipart = Multipart.newBuilder()
                    .allFileMaxSize(200 * 1024 * 1024)
                    .fileMaxSize(50 * 1024 * 1024)
                    .maxInMemorySize(10 * 1024)
                    .uploadTempDir(new File(context.getFilesDir(), "_server_upload_cache_"))
                    .build();
            delegate.setMultipart(multipart);

        } catch (Exception e) {
            e.printStackTrace();
            QNLoggerUtils.INSTANCE.recordLog(QNLogConstant.INSTANCE.getTAG_H5(), "AppConfig", "开启服务失败：" + e.toString());
        }
    }
}
