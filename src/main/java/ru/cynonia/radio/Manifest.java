/*
 * Name of the package-scoped permission for cloud-to-device push messages.
 */
package ru.cynonia.radio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.cynonia.radio.permission.C2D_MESSAGE";
    }
}
