/*
 * Stand-in for the Umeng social SDK's share platform enum, com.umeng.socialize.bean.SHARE_MEDIA.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN_CIRCLE,
    WEIXIN,
    QQ,
    SINA
}
