// Stand-in for the Alibaba NUI speech SDK (com.alibaba.idst.nui.CommonUtils): the engine's
// workspace directory in the app's files.
package com.alibaba.idst.nui;

import android.content.Context;

import java.io.File;

public class CommonUtils {
    public static String getModelPath(Context context) {
        File dir = new File(context.getFilesDir(), "nui");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
