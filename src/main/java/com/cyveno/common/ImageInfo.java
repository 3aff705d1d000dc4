/*
 * Holds one upload's result: the uploaded addresses and their codes, each list comma-joined in the
 * order the pictures were sent.
 */
package com.cyveno.common;

import java.io.Serializable;

/**
 * 文件描述: 上传图片的结果, 地址与编码各以逗号相连, 顺序一致
 */
public class ImageInfo implements Serializable {

    private String urls;
    private String code;

    public ImageInfo(String urls, String code) {
        this.urls = urls;
        this.code = code;
    }

    public String getUrls() {
        return urls;
    }

    public String getCode() {
        return code;
    }
}
