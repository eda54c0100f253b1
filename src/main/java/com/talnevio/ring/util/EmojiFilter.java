package com.talnevio.ring.util;

/**
 * 表情字符检测
 */
public class EmojiFilter {

	/**
	 * 是否含有表情等特殊字符
	 */
	public static boolean containsEmoji(String source) {
		if (ToolsUtil.isStringNullOrEmpty(source)) {
			return false;
		}
		for (int i = 0; i < source.length(); i++) {
			if (isEmojiCharacter(source.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 普通文字（含汉字）返回false；代理对（表情多在其中）、符号区和变体选择符返回true
	 */
	private static boolean isEmojiCharacter(char c) {
		return Character.isSurrogate(c)
				|| (c >= 0x2190 && c <= 0x2BFF)
				|| (c >= 0xFE00 && c <= 0xFE0F)
				|| c == 0x200D || c == 0x20E3;
	}
}
