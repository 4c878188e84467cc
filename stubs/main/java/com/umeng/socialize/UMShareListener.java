/*
 * Stand-in for the Umeng social SDK's UMShareListener: the outcome of a share.
 */
package com.umeng.socialize;

import com.umeng.socialize.c.c;

public interface UMShareListener {
    void onResult(c platform);

    void onError(c platform, Throwable throwable);

    void onCancel(c platform);
}
