package com.talnevio.ring.enums;

/**
 * 反馈消息的发送方，与反馈的 type 字段（名称）比较
 */
public enum FeedbackTypeEnum {
    user, manager
}
