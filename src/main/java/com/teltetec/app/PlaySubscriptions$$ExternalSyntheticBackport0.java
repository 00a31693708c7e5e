/*
 * Static helpers that combine field hash codes and render record text. Each hashOf folds its
 * arguments left to right as h = h*31 + hash(next), starting from the first argument's hash;
 * Objects.hashCode makes null count as 0, and Boolean.hashCode handles a leading boolean.
 */
package com.teltetec.app;

import java.util.Objects;

public final class PlaySubscriptions$$ExternalSyntheticBackport0 {
    public static int hashOf(Object obj, Object obj2) {
        return Objects.hashCode(obj2) + (Objects.hashCode(obj) * 31);
    }

    public static int hashOf(Object obj, Object obj2, Object obj3) {
        return (((Objects.hashCode(obj) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }

    public static int hashOf(Object obj, Object obj2, Object obj3, Object obj4, Object obj5) {
        return (((((((Objects.hashCode(obj) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4)) * 31) + Objects.hashCode(obj5);
    }

    public static int hashOf(boolean z, Object obj, Object obj2, Object obj3) {
        return (((((Boolean.hashCode(z) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3);
    }

    public static int hashOf(boolean z, Object obj, Object obj2, Object obj3, Object obj4) {
        return (((((((Boolean.hashCode(z) * 31) + Objects.hashCode(obj)) * 31) + Objects.hashCode(obj2)) * 31) + Objects.hashCode(obj3)) * 31) + Objects.hashCode(obj4);
    }

    /**
     * Pairs semicolon-separated names with values by position, e.g. class Catalog, names
     * "offers;message" and values {{}, "x"} give "Catalog[offers={}, message=x]"; objArr needs at
     * least as many entries as there are names.
     */
    public static String describeRecord(Object[] objArr, Class cls, String str) {
        String[] strArr;
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName());
        sb.append("[");
        int length = str.length();
        int i = 0;
        // An empty name string yields "Name[]"; split would otherwise return one empty name and
        // produce "Name[=value]".
        if (length == 0) {
            strArr = new String[0];
        } else {
            strArr = str.split(";");
        }
        while (i < strArr.length) {
            sb.append(strArr[i]);
            sb.append("=");
            sb.append(objArr[i]);
            if (i != strArr.length - 1) {
                sb.append(", ");
            }
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
}
