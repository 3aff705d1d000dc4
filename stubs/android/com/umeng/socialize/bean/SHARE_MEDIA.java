package com.umeng.socialize.bean;

/**
 * Stand-in for the sign-in service's client (sign-in services are not rebuilt here): the one
 * platform the app signs in with.
 */
public enum SHARE_MEDIA {
    WEIXIN
}
