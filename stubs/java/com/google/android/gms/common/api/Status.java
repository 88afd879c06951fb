/*
 * Stand-in for Google Play services' Status (no registry serves play-services-tagmanager): the
 * Tag Manager stand-in always loads its container, so its status is success.
 */
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status();

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
