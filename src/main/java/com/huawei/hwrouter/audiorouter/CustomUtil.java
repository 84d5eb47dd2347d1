/*
 * Static null-tolerant list check, where a null list counts as empty.
 */
package com.huawei.hwrouter.audiorouter;

import java.util.List;

public final class CustomUtil {

    private CustomUtil() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
