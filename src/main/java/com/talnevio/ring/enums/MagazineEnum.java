package com.talnevio.ring.enums;

/**
 * 收藏对象类型，名称作为参数 type 发送
 */
public enum MagazineEnum {
    COLLECTIONS
}
