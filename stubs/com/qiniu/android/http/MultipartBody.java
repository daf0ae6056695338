// Stand-in for one class inside the served Qiniu Android SDK 7.3.15 (com.qiniu:qiniu-android-sdk): the SDK's own
// MultipartBody calls okhttp 3's okhttp3.internal.Util.immutableList, which the okhttp 4 the app is written for no
// longer has, so every form upload failed with NoSuchMethodError. This one offers the members the SDK's Client calls
// and writes the body through okhttp's public MultipartBody. Compiled over the SDK's class of the same name.
package com.qiniu.android.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class MultipartBody extends RequestBody {

    private final okhttp3.MultipartBody body;

    MultipartBody(okhttp3.MultipartBody body) {
        this.body = body;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        body.writeTo(sink);
    }

    public static final class Builder {
        private final okhttp3.MultipartBody.Builder builder = new okhttp3.MultipartBody.Builder();

        public Builder setType(MediaType type) {
            builder.setType(type);
            return this;
        }

        public Builder addFormDataPart(String name, String value) {
            builder.addFormDataPart(name, value);
            return this;
        }

        public Builder addFormDataPart(String name, String filename, RequestBody body) {
            builder.addFormDataPart(name, filename, body);
            return this;
        }

        public MultipartBody build() {
            return new MultipartBody(builder.build());
        }
    }
}
