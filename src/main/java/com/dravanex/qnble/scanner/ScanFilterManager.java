/*
 * Lazily created, synchronized singleton holding a mutable filter list; getFilters hands out the
 * list itself, so callers add or remove filters on that shared instance.
 */
package com.dravanex.qnble.scanner;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描过滤条件的单例容器。列表为空时扫描上报所有设备。
 */
public class ScanFilterManager {
    private static ScanFilterManager instance;
    private final List<ScanFilter> filters = new ArrayList<>();

    private ScanFilterManager() {
    }

    public static synchronized ScanFilterManager getInstance() {
        if (instance == null) {
            instance = new ScanFilterManager();
        }
        return instance;
    }

    public List<ScanFilter> getFilters() {
        return filters;
    }
}
