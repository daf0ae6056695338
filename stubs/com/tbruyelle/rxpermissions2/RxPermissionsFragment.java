// Stand-in for RxPermissions' headless fragment (com.tbruyelle.rxpermissions2, not served): it
// receives the permission results and hands them to the waiting subject.
package com.tbruyelle.rxpermissions2;

import android.app.Fragment;
import android.content.pm.PackageManager;

import io.reactivex.subjects.PublishSubject;

public class RxPermissionsFragment extends Fragment {

    private static final int PERMISSIONS_REQUEST_CODE = 42;

    private PublishSubject<Boolean> subject;

    /**
     * Holds one waiting subject, so a newer request silences an older one; RxPermissions itself
     * keeps a subject per permission.
     */
    void request(String[] permissions, PublishSubject<Boolean> subject) {
        this.subject = subject;
        requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != PERMISSIONS_REQUEST_CODE || subject == null) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        PublishSubject<Boolean> waiting = subject;
        subject = null;
        waiting.onNext(allGranted);
        waiting.onComplete();
    }
}
