// Stand-in for the Dropbox v1 SDK: upload progress callback type; the stand-in never calls it.
package com.dropbox.client2;

/**
 * Empty here; the SDK's listener gets onProgress calls.
 */
public interface ProgressListener {
}
