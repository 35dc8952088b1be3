package com.brivovia.upgrade;

/**
 * ClassName: ErrorCodes
 * Function: 错误码
 */
public interface ErrorCodes {

    int ERR_DOWNLOAD_DIR = 8001;// 创建下载目录失败
    int ERR_EMPTY_RESPONSE = 8002;//升级接口从服务器获取到的数据为空
    int ERR_SERVER_STATUS = 8003;//服务器响应status != ok
    int ERR_EMPTY_BODY = 8004;//响应体body为空
    int ERR_SECURE_MODE = 8005;//安全模式错误！
    int ERR_VERIFY_RESPONSE = 8006;//校验响应值错误
    int ERR_UNSUPPORTED_ENCODING = 8007;//不支持的编码
    int ERR_NETWORK_IO = 8008;//网络异常
    int ERR_JSON = 8009;//json异常
    int ERR_8010 = 8010;
    int ERR_8011 = 8011;
    int ERR_DOWNLOAD = 8012; //下载错误
    int ERR_UPGRADE = 8013; //升级错误
    int ERR_8014 = 8014;
    int ERR_8015 = 8015;
    int ERR_OTHER = 8016;//其他异常
}
