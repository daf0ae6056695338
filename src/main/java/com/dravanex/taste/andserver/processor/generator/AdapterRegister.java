package com.dravanex.taste.andserver.processor.generator;

import android.content.Context;

import com.dravanex.taste.server.controller.FileControllerAdapter;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

/**
 * Loaded by AndServer's ComponentRegister by name: adds the app's controllers to the default server.
 */
public final class AdapterRegister implements OnRegister {
    @Override
    public void onRegister(Context context, String group, Register register) {
        if ("default".equals(group)) {
            register.addAdapter(new FileControllerAdapter());
        }
    }
}
