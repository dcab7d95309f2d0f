/* Stand-in for RxPermissions' result (see RxPermissions.java). */
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final boolean granted;

    public Permission(boolean granted) {
        this.granted = granted;
    }
}
