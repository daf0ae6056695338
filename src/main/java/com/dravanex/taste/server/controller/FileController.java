/*
 * Holds the logic that the generated handlers call. testGet returns a fixed text, and saveImage
 * decodes a Base64 image and writes it under files/dist/h5Image/cache, inside the folder AppConfig
 * serves. saveImage answers with a JSON string whose code is 20000 with data.filePath on success,
 * 30001 for empty content and 30003 when an exception is caught.
 */
package com.dravanex.taste.server.controller;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.dravanex.taste.application.BaseApplication;
import com.dravanex.taste.server.AllowOrigin;
import com.yanzhenjie.andserver.http.HttpRequest;
import com.yanzhenjie.andserver.http.HttpResponse;
import com.yolanda.health.qingniuplus.server.utils.ImageBase64Util;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class FileController {


    private final String TAG = FileController.class.getSimpleName();
    private Gson mGson = new Gson();

    /**
     * 测试get请求
     */
    public String testGet() throws IOException {
        return "this is test message";
    }

    public String saveImage(HttpRequest request, HttpResponse response, String fileName, String content) {
        AllowOrigin.INSTANCE.allow(response);
        JsonObject resultJson = new JsonObject();
        // The handler turns a missing content into "", so emptiness is the only input check here.
        if (content.isEmpty()) {
            resultJson.addProperty("code", 30001);
            resultJson.addProperty("err", "empty params");
        } else {

            try {
                if (fileName.isEmpty()) {
                    // An unnamed save gets a random UUID followed by the current milliseconds and
                    // ".png".
                    fileName = UUID.randomUUID().toString() + System.currentTimeMillis() + ".png";
                }
                String path = BaseApplication.Companion.getInstance().getFilesDir().getAbsolutePath() + File.separator + "dist/h5Image/cache";

                Bitmap bitmap = ImageBase64Util.INSTANCE.base64ToBitmap(content);

                File dir = new File(path);
                File file = new File(path, fileName);
                // The resolved file must lie strictly inside the cache directory: a name like
                // "../x.png" resolves outside it and ends in code 30003.
                if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid file name");
                }

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                if (!file.exists()) {
                    file.createNewFile();
                }

                ImageBase64Util.INSTANCE.saveImage(file.getAbsolutePath(), bitmap);

                resultJson.addProperty("code", 20000);
                resultJson.addProperty("err", "");
                JsonObject dataObject = new JsonObject();
                dataObject.addProperty("filePath", file.getAbsolutePath());
                resultJson.add("data", dataObject);
            } catch (Exception e) {
                resultJson.addProperty("code", 30003);
                resultJson.addProperty("err", "save failed");
            }
        }

        return resultJson.toString();
    }
}
