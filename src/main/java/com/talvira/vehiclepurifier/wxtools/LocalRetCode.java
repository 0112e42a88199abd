package com.talvira.vehiclepurifier.wxtools;

/**
 * 本地错误代码
 *
 */
enum LocalRetCode {
	/** 成功|错误代码 */
	ERR_OK ,ERR_HTTP , ERR_JSON , ERR_OTHER;
}
