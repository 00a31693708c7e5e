/*
 * Static helpers that combine field hash codes and render record text. Each hashOf folds its
 * arguments left to right as h = h*31 + hash(next), starting from the first argument's hash;
 * Objects.hashCode makes null count as 0, and Boolean.hashCode handles a leading boolean.
 */
package com.teltetec.app;

import java.util.Objects;

public final class RecordMethods {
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
     * "offers;message" and values {{}, "x"} give "Catalog[offers={}, message=x]"; values needs at
     * least as many entries as there are names.
     */
    public static String describeRecord(Object[] values, Class cls, String names) {
        String[] fieldNames;
        StringBuilder sb = new StringBuilder();
        sb.append(cls.getSimpleName());
        sb.append("[");
        int i = 0;
        // An empty name string yields "Name[]"; split would otherwise return one empty name and
        // produce "Name[=value]".
        if (names.isEmpty()) {
            fieldNames = new String[0];
        } else {
            fieldNames = names.split(";");
        }
        while (i < fieldNames.length) {
            sb.append(fieldNames[i]);
            sb.append("=");
            sb.append(values[i]);
            if (i != fieldNames.length - 1) {
                sb.append(", ");
            }
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
}
