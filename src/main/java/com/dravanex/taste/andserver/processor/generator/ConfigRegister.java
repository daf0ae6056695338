/*
 * Called by AndServer for each server group, it acts only for "default". It lets AppConfig fill a
 * fresh Delegate, then copies what that config supplied into the Register. Each website becomes an
 * adapter, and the multipart settings are passed on when present.
 */
package com.dravanex.taste.andserver.processor.generator;

import android.content.Context;

import com.dravanex.taste.server.controller.AppConfig;
import com.yanzhenjie.andserver.framework.config.Delegate;
import com.yanzhenjie.andserver.framework.config.Multipart;
import com.yanzhenjie.andserver.framework.website.Website;
import com.yanzhenjie.andserver.register.OnRegister;
import com.yanzhenjie.andserver.register.Register;

import java.util.List;

/**
 * Loaded by AndServer's ComponentRegister by name: runs AppConfig and registers the websites and
 * the multipart settings it gives.
 */
public final class ConfigRegister implements OnRegister {
    @Override
    public void onRegister(Context context, String group, Register register) {
        // Other groups return before AppConfig runs, so onConfig is invoked only for a
        // default-group registration.
        if (!"default".equals(group)) {
            return;
        }
        Delegate delegate = Delegate.newInstance();
        new AppConfig().onConfig(context, delegate);
        List<Website> websites = delegate.getWebsites();
        // A null website list is skipped instead of iterated, and a null multipart further down is
        // likewise never set.
        if (websites != null) {
            for (Website website : websites) {
                register.addAdapter(website);
            }
        }
        Multipart multipart = delegate.getMultipart();
        if (multipart != null) {
            register.setMultipart(multipart);
        }
    }
}
