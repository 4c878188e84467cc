/*
 * Stand-in for the Umeng social SDK's share platform enum (SHARE_MEDIA, obfuscated as
 * com.umeng.socialize.c.c).
 */
package com.umeng.socialize.c;

public enum c {
    WEIXIN_CIRCLE,
    WEIXIN,
    QQ,
    SINA
}
