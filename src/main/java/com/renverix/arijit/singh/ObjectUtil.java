package com.renverix.arijit.singh;

final class ObjectUtil {

    private ObjectUtil() {
    }

    static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
