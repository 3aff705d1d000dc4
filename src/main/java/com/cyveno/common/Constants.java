/*
 * Holds client-wide string constants: an environment name read once from application properties
 * when the class loads, a client type and number, and a server base URL with paths built from it.
 */
package com.cyveno.common;

/**
 * 文件描述: 常量
 */

public class Constants {

    // 当前环境,读取自配置
    public static final String SERVICE_NOW_ENVIRONMENT = BaseApplication.getInstance().getproperties("SERVICE_NOW_ENVIRONMENT");

    //客户端类型
    public static final String CLIENT_TYPE="Android";

    public static final String CLIENT_NO="101";
    /**
     * 网络相关
     */
    public static final String SERVICE_URL_ECOM = "http://203.0.113.10:8088";

    /**
     * 接口地址
     */
    public static final String COM_URL = SERVICE_URL_ECOM + "/forecom/mobile/interface.shtml";//公共url
    /**
     * Only a relative path, unlike COM_URL, so callers must join it to a host themselves.
     */
    public static final String UPLOAD_URL = "/upload/upload.asp?clienttype=nokiss&model_no=goods_pic&filter=.png|.jpg|.jpeg|.gif|.bmp";//上传

}
