package com.talnevio.ring.enums;

/**
 * 网页类型，名称作为 intent 的 type 传给 PushWebActivity
 */
public enum WebTypeEnum {
    URL, WAP
}
