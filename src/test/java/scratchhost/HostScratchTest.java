package scratchhost;

import android.os.Looper;
import com.yolanda.jsbridgelib.common.QnUploadHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import stubserver.qiniu.QiniuUploadServer;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HostScratchTest {
    @Test
    public void upload() throws Exception {
        File store = Files.createTempDirectory("qs").toFile();
        QiniuUploadServer server = new QiniuUploadServer(0, store).start();
        System.setProperty("qiniu.upload.host", server.getHost());
        System.out.println("prop=" + System.getProperty("qiniu.upload.host"));
        File f = File.createTempFile("upl", ".png");
        Files.write(f.toPath(), new byte[]{1, 2, 3, 4});
        String token = "ak:c2lnbg==:" + java.util.Base64.getUrlEncoder().encodeToString("{\"scope\":\"bucket\",\"deadline\":4102444800}".getBytes());
        ArrayList<String> list = new ArrayList<>();
        list.add(f.getAbsolutePath());
        AtomicReference<List<String>> result = new AtomicReference<>();
        QnUploadHelper.INSTANCE.uploadMoreFile(list, "eastChina", token, l -> { result.set(l); return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 100 && result.get() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        System.out.println("result=" + result.get());
        Thread.getAllStackTraces().keySet().forEach(t -> System.out.println("thread " + t.getName()));
        server.stop();
    }
}
