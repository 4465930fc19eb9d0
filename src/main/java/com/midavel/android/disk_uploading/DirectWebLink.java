/*
 * Callback interface that receives one web link as a string.
 */
package com.midavel.android.disk_uploading;

public interface DirectWebLink {
    void onLinkReceived(String webLink);
}
