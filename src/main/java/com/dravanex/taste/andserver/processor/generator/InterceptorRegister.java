/*
 * Adds a new OptionsInterceptor to the register when AndServer registers the "default" group, and
 * does nothing for any other group.
 */
package com.dravanex.taste.andserver.processor.generator;

import android.content.Context;

import com.dravanex.taste.server.OptionsInterceptor;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

/**
 * Loaded by AndServer's ComponentRegister by name: adds the CORS / OPTIONS interceptor.
 */
public final class InterceptorRegister implements OnRegister {
    @Override
    public void onRegister(Context context, String group, Register register) {
        if ("default".equals(group)) {
            register.addInterceptor(new OptionsInterceptor());
        }
    }
}
