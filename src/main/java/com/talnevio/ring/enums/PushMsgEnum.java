package com.talnevio.ring.enums;

/**
 * 推送消息类型，与推送消息的 type 字段（名称）比较
 */
public enum PushMsgEnum {
    MESSAGE, WAP, COLLECTIONS, MUSIC, FEEDBACK, REPLY
}
