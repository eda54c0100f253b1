package com.talnevio.ring.util;

import com.talnevio.ring.config.UrlConstants;
import com.talnevio.ring.enums.RingtonePackageTypeEnum;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.DownloadRingtoneParent;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.model.MenuDetail;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.model.NativeMusic;
import com.talnevio.ring.model.RingtonePackage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 各种铃声模型之间的转换
 */
public class MusicModelConvertTool {

	/**
	 * 分享内容：标题、介绍、链接和图片
	 */
	public static class ShareModel implements Serializable {
		private static final long serialVersionUID = 1L;
		private String uuid;
		private String title;
		private String content;
		private String url;
		private String imgUrl;

		public ShareModel(String uuid, String title, String content, String url, String imgUrl) {
			this.uuid = uuid;
			this.title = title;
			this.content = content;
			this.url = url;
			this.imgUrl = imgUrl;
		}

		public String getUuid() {
			return uuid;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}

		public String getUrl() {
			return url;
		}

		public String getImgUrl() {
			return imgUrl;
		}
	}

	public static MusicInfo getMusicInfo(DownloadRingtone model) {
		MusicInfo info = new MusicInfo();
		info.setUuid(model.getMusicId());
		info.setMusicName(model.getMusicName());
		info.setAuthor(model.getAuthor());
		info.setUrl(model.getUrl());
		info.setShortUrl(model.getUrl());
		info.setChinaTelecom(model.getChinaTelecom());
		info.setChinaTelecomPayType(model.getChinaTelecomPayType());
		info.setChinaMobile(model.getChinaMobile());
		info.setChinaMobilePayType(model.getChinaMobilePayType());
		info.setUnicom(model.getUnicom());
		info.setSize(model.getSize());
		info.setMusicPlayTime(String.valueOf(model.getMusicPlayTime()));
		info.setIcon(model.getIcon());
		info.setCollected(model.isCollected());
		info.setPath(model.getPath());
		return info;
	}

	public static MusicInfo getMusicInfo(MenuDetail model) {
		MusicInfo info = new MusicInfo();
		info.setUuid(model.getMusicUUID());
		info.setMusicName(model.getMusicName());
		info.setAuthor(model.getAuthor());
		info.setUrl(model.getMusicUrl());
		info.setShortUrl(model.getMusicUrl());
		info.setUploadTime(model.getUploadTime());
		info.setChinaTelecom(model.getChinaTelecom());
		info.setChinaTelecomPayType(model.getChinaTelecomPayType());
		info.setChinaMobile(model.getChinaMobile());
		info.setChinaMobilePayType(model.getChinaMobilePayType());
		info.setUnicom(model.getUnicom());
		info.setSize(model.getSize());
		info.setPlayCount(model.getPlayCount());
		info.setMusicPlayTime(String.valueOf(model.getMusicPlayTime()));
		info.setContent(model.getContent());
		info.setIcon(model.getIcon());
		info.setCollected(model.isCollected());
		return info;
	}

	/**
	 * 本地歌曲：以文件路径为编号，名称不含扩展名
	 */
	public static MusicInfo getMusicInfo(NativeMusic model) {
		MusicInfo info = new MusicInfo();
		info.setUuid(model.getAbsolutePath());
		info.setMusicName(FileUtil.getFileNameExceptExtision(model.getName()));
		info.setAuthor(model.getAuthor());
		info.setSize(model.getSize());
		info.setMusicPlayTime(String.valueOf(model.getPlayTime()));
		info.setPath(model.getAbsolutePath());
		return info;
	}

	public static DownloadRingtone getDownloadRingModel(MusicInfo info) {
		DownloadRingtone model = new DownloadRingtone(info.getMusicName(), info.getUuid(),
				info.getChinaTelecom(), info.getChinaMobile(), info.getChinaTelecomPayType(),
				info.getChinaMobilePayType(), info.getAuthor(), info.getShortUrl(), 0L, info.getSize(),
				info.getIcon());
		model.setUnicom(info.getUnicom());
		model.setMusicPlayTime(String.valueOf(info.getMusicPlayTime()));
		model.setCollected(info.isCollected());
		return model;
	}

	public static DownloadRingtone getDownloadRingModel(MenuDetail detail) {
		return getDownloadRingModel(getMusicInfo(detail));
	}

	/**
	 * 保存的下载项还原为下载铃声，进度和设置类型一并还原
	 */
	public static DownloadRingtone getDownloadRingModel(DownloadRingtoneParent parent) {
		DownloadRingtone model = new DownloadRingtone(parent.getMusicName(), parent.getMusicId(),
				parent.getChinaTelecom(), parent.getChinaMobile(), parent.getChinaTelecomPayType(),
				parent.getChinaMobilePayType(), parent.getAuthor(), parent.getUrl(),
				parent.getCompleteSize(), parent.getSize(), parent.getIcon());
		model.setId(parent.getId());
		model.setUnicom(parent.getUnicom());
		model.setMusicPlayTime(parent.getMusicPlayTime());
		model.setPath(parent.getPath());
		model.setState(parent.getState());
		model.setPercent(parent.getPercent());
		if (parent.getTypes() != null) {
			model.setTypes(parent.getTypes());
		}
		model.setCollected(parent.isCollected());
		return model;
	}

	/**
	 * 下载铃声转为可保存的下载项（不含FinalHttp）
	 */
	public static DownloadRingtoneParent getDownloadRingModelParent(DownloadRingtone model) {
		DownloadRingtoneParent parent = new DownloadRingtoneParent();
		parent.setId(model.getId());
		parent.setMusicId(model.getMusicId());
		parent.setMusicName(model.getMusicName());
		parent.setAuthor(model.getAuthor());
		parent.setUrl(model.getUrl());
		parent.setChinaTelecom(model.getChinaTelecom());
		parent.setChinaTelecomPayType(model.getChinaTelecomPayType());
		parent.setChinaMobile(model.getChinaMobile());
		parent.setChinaMobilePayType(model.getChinaMobilePayType());
		parent.setUnicom(model.getUnicom());
		parent.setIcon(model.getIcon());
		parent.setMusicPlayTime(String.valueOf(model.getMusicPlayTime()));
		parent.setPath(model.getPath());
		parent.setSize(model.getSize());
		parent.setState(model.getState());
		parent.setPercent(model.getPercent());
		parent.setCompleteSize(model.getCompleteSize());
		parent.setTypes(model.getTypes());
		parent.setCollected(model.isCollected());
		return parent;
	}

	/**
	 * 铃声套装展开为三首铃声，依次为来电、短信、闹钟，每首带上套装的图片、标题和介绍；
	 * 不足三种的套装不显示
	 */
	public static List<MusicInfo> getRingtonePackageList(RingtonePackage ringtonePackage) {
		List<MusicInfo> list = new ArrayList<MusicInfo>();
		if (ringtonePackage.getMusics() == null) {
			return list;
		}
		RingtonePackageTypeEnum[] order = { RingtonePackageTypeEnum.PHONE,
				RingtonePackageTypeEnum.NOTIFICATION, RingtonePackageTypeEnum.ALARM };
		for (RingtonePackageTypeEnum type : order) {
			for (MusicInfo info : ringtonePackage.getMusics()) {
				if (type.name().equals(info.getType())) {
					info.setRingtonePackageImg(ringtonePackage.getImg());
					info.setRingtonePackageTitle(ringtonePackage.getTitle());
					info.setRingtonePackageContent(ringtonePackage.getContent());
					list.add(info);
					break;
				}
			}
		}
		if (list.size() != order.length) {
			list.clear();
		}
		return list;
	}

	public static ShareModel getShareModel(MusicInfo info) {
		return new ShareModel(info.getUuid(), info.getMusicName(), info.getAuthor(),
				UrlConstants.SHARE_MUSIC + info.getUuid(),
				ToolsUtil.isStringNullOrEmpty(info.getIcon()) ? UrlConstants.SHARE_LOGO : info.getIcon());
	}

	public static ShareModel getShareModel(MenuDetail detail) {
		return getShareModel(getMusicInfo(detail));
	}

	public static ShareModel getShareModel(DownloadRingtone model) {
		return getShareModel(getMusicInfo(model));
	}

	public static ShareModel getShareModel(Menu menu) {
		return new ShareModel(menu.getUuid(), menu.getTitle(), menu.getContent(),
				UrlConstants.SHARE_COLLECTIONS + menu.getUuid(),
				ToolsUtil.isStringNullOrEmpty(menu.getTitleImg()) ? UrlConstants.SHARE_LOGO : menu.getTitleImg());
	}
}
