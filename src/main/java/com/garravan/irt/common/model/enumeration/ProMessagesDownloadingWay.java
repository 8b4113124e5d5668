/*
 * Lists ways Pro messages are downloaded; WEB_SERVICE is its single constant.
 */
package com.garravan.irt.common.model.enumeration;

public enum ProMessagesDownloadingWay {

    WEB_SERVICE
}
