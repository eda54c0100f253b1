/*
 * Static helpers for files on device storage: choosing a base directory, creating directories and
 * files, reading files or streams into strings or bytes, copying, deleting and measuring folders,
 * formatting byte counts, splitting file names and reading ID3v1 tags from MP3 files. Most methods
 * report failure through a boolean, null, -1 or empty strings and print or log exceptions; only
 * the two string-reading methods declare thrown exceptions. getFileSizeString passes each
 * formatted number through removeZerofromFileSizeString, and delFolder and delAllFile call each
 * other to remove a directory tree.
 */
package com.talnevio.ring.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件操作工具类
 * 
 */
public class FileUtil {
	/**
	 * 获取应用保存文件的根路径
	 * 
	 */
	public static String getPath(Context context) {
		// The result is the external storage root when it is mounted, otherwise the app's internal
		// files directory, and null when storage is unmounted and context is null.
		File file = null;
		boolean hasSDCard = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED); // 判断sd卡是否存在
		if (hasSDCard) { // 优先保存到SD卡中
			file = Environment.getExternalStorageDirectory(); // 获取SD卡根目录
		} else {
			LogUtil.info("没有SD卡"); // 没有SD卡，则选择内部存取区域
			if (null != context) {
				file = context.getFilesDir(); // 获取应用内部存取的区域
			}
		}
		
		return (null == file) ? null : file.getPath();
	}
	
	/**
	 * 判断文件路径是否存在
	 * @param filePath 文件存取的路径
	 * @return true 文件存取的路径存在， false文件存取的路径不存在
	 * 
	 */
	public static boolean isExistsFilePath(String filePath) {
		File file = new File(filePath); // 获取文件存取的路径
		// 判断文件存取的路径是否存在，若不存在则创建
		if (!(file.exists())) {
			// A missing path is created together with its parents, so true means it already
			// existed or was created now.
			return file.mkdirs(); // 创建文件存取的路径，若true则成功创建，false则创建失败
		}
		
		return true; // 文件存取的路径存在
	}
	
	/**
     * 转化输入流为字符串
     * 
     */
	public static String convertStreamToString(InputStream inputStream) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();
        String line = null;
        // Every line, including the last, gets a trailing "\n" and readLine strips "\r\n" or "\r",
        // so line endings come out normalized; the stream is not closed here.
        while ((line = reader.readLine()) != null) {
            builder.append(line).append("\n");
        }
        return builder.toString();
    }
	
	/**
	 * 把文件转化成字符串
	 * 
	 */
	public static String getStringFromFile(File file) throws Exception {
		FileInputStream inputStream = new FileInputStream(file);
		try {
			// The finally block closes the file even if reading throws, which
			// convertStreamToString itself does not do.
			return convertStreamToString(inputStream);
		} finally {
			inputStream.close();
		}
	}
    
    /**
     * 创建文件夹
     * 
     */
	public static void makeRootDirectory(String path){
		File file = new File(path);
		if(!file.exists()){
			file.mkdirs();
		}
	}
	
	/**
	 * 保存图片
	 * @return boolean 
	 * 
	 */
	public boolean saveBitmap(){
		return true;
	}
	
	/**
	 * 创建单个文件，已存在则先删除
	 * @param  destFileName 文件路径
	 * @return boolean true：创建成功 、 false : 创建失败
	 * 
	 */
	public static boolean CreateFile(String destFileName) {
	    
		boolean flag = false;
		
		File file = new File(destFileName);
	    // An existing file at the path is deleted first; if that deletion fails nothing is created
	    // and false is returned.
	    if (file.exists()) {
	    	LogUtil.error("创建单个文件" + destFileName + "目标文件已存在， 删除");
	       if (!file.delete()) {
	    	   return flag;
	       }
	    }
	    // 判断目标文件是否是以/结束（Linux）
	    if (destFileName.endsWith(File.separator)) {
	    	LogUtil.error("创建单个文件" + destFileName + "失败，目标不能是目录！");
	    } else {
		    // 判断目标文件所在的目录是否存在
		    if (!(file.getParentFile().exists())) {
		    	 LogUtil.error("目标文件所在路径不存在，准备创建。。。");
		    	 //如果目标文件所在的目录不存在，则创建父目录
			     if (!(file.getParentFile().mkdirs())) {
			     	LogUtil.error("创建目录文件所在的目录失败！");
			     	return flag;
			     }
		    }
			//创建目标文件
			try {
				// createNewFile returns false when the file already exists, so flag becomes true
				// only when this call actually created it.
				if (file.createNewFile()) {
				   	LogUtil.error("创建单个文件" + destFileName + "成功！");
				    flag = true;
				} else {
					LogUtil.error("创建单个文件" + destFileName + "失败！");
				}
			} catch (IOException e) {
			   	e.printStackTrace();
			   	LogUtil.error("创建单个文件" + destFileName + "失败！");
			}
	    }
    
	    return flag;
	    
	}
	
	/**
	 * 获取目录下所有文件
	 * @param path
	 * @return
	 */
	public static List<File> getAllFiles(String path) {
		List<File> list = new ArrayList<File>();
		LogUtil.info("FileUtil.getAllFiles(): " + path);
		File baseFile = new File(path);
		// A missing directory is created one level only with mkdir; the result holds only plain
		// files directly inside, without descending into subdirectories.
		if (!baseFile.exists())
			baseFile.mkdir();
		File[] files = baseFile.listFiles();
		if (null != files) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile())
					list.add(files[i]);
			}
		}

		LogUtil.info("FileUtil.getAllFiles(): " + list.toString());
		return list;
	}
	
	/**
	 * 根据以字节大小为单位的字符串得到最适合的单位的字符串
	 * @param softwareSize 以字节大小为单位的字符串
	 * @return 最适合的单位的字符串的软件大小
	 * 
	 */
	public static String getFileSizeString(long softwareSize) {
		String maxSize = "";
		// Example: 1536 bytes gives 1536/1024 = 1.5, formatted "1.50" and trimmed to "1.5 KB"; 512
		// gives "512 B"; 0 gives "0" with no unit, and negative sizes give "未知".
		if (softwareSize>0 && softwareSize<1024) {
			maxSize = new StringBuilder(removeZerofromFileSizeString(String.valueOf(softwareSize))).append(" B").toString();
		} else if (softwareSize>=1024 && softwareSize<1024*1024) {
			maxSize = new StringBuilder(removeZerofromFileSizeString(String.format("%.2f", ((double)softwareSize)/1024))).append(" KB").toString();
		} else if (softwareSize>=1024*1024 && softwareSize<1024*1024*1024) {
			maxSize = new StringBuilder(removeZerofromFileSizeString(String.format("%.2f", ((double)softwareSize)/(1024*1024)))).append(" MB").toString();
		} else if (softwareSize>=1024*1024*1024) {
			maxSize = new StringBuilder(removeZerofromFileSizeString(String.format("%.2f", ((double)softwareSize)/(1024*1024*1024)))).append(" GB").toString();
		} else if (softwareSize == 0) {
			maxSize = "0";
		} else {
			maxSize = "未知";
		}
		return maxSize;
	}
	
	/**
	 * 去除文件大小字符串中小数部分无用的零（尾部）
	 * @param size 文件大小字符串
	 * @return 去除文件大小字符串中无用的零（尾部）的字符串
	 * 
	 */
	public static String removeZerofromFileSizeString(String size) {
		// Trims at most two trailing zeros after a decimal point: "1.50" becomes "1.5", while
		// "1.00" becomes "1.0" and then loses the zero and the point to give "1"; strings without
		// a point, such as "512", are returned unchanged.
		if (size.contains(".")) {
			if (size.charAt(size.length()-1) == '0') {
				size = size.substring(0, size.length()-1);
				if (size.contains(".")) {
					if (size.charAt(size.length()-1) == '0') {
						size = size.substring(0, size.length()-2);
					}
				}
			}
		} 
		return size;
	}
	
	/**
	 * 删除整个文件夹
	 * @param folderPath 文件夹完整绝对路径
	 * 
	 */
	public static void delFolder(String folderPath){
		try {
			//删除文件夹里面所有内容
			delAllFile(folderPath);
		    String filePath = folderPath;
		    filePath = filePath.toString();
		    
		    // The directory is deleted only after delAllFile has emptied it, since File.delete
		    // does not remove a non-empty directory; failures are not reported to the caller.
		    File myFilePath = new File(filePath);
		    //删除空文件夹
		    myFilePath.delete(); 
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	/**
	 * 删除指定文件夹下所有文件
	 * @param path 文件夹完整绝对路径
	 * 
	 */
	public static  boolean delAllFile(String path){
		// Returns false when the path is missing or not a directory, and true only if at least one
		// subdirectory was found; a folder holding only files is emptied but still yields false.
		boolean flag = false;
		
		File file = new File(path);
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			//根据文件操作系统，获取临时文件
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			//删除文件
			if (temp.isFile()) {
				temp.delete();
			}
			//删除文件夹
			if (temp.isDirectory()) {
				// Subdirectories are emptied recursively and then removed through delFolder, which
				// runs delAllFile again on the same path before deleting it.
				delAllFile(path+"/"+ tempList[i]);//先删除文件夹里面的文件
				delFolder(path+"/"+ tempList[i]);//再删除空文件夹
				flag = true;
			}
		}
      
		return flag;
		
	}

	/**
	 * 以字节数组的方式读取指定文件的数据
	 * @param file 指定的文件
	 * @return 字节的数据，读取失败时为null
	 * 
	 */
	public static byte[] getBytesFromFile(File file) {
		if (file == null) {
			return null;
		}
		
		byte[] bytes = null;
		FileInputStream fis = null;
		
		try {
			 fis = new FileInputStream(file);
			 // The array is sized from the file length when opened and filled by copying each
			 // 512-byte read at a running offset; for example, a 1300-byte file is read as 512,
			 // 512 and 276 bytes.
			 int length = (int) file.length();
			 bytes = new byte[length];
			 
			 if (length != -1) {
				 byte[] temp = new byte[512];
				 int writePosition = 0;
				 int readCount;
				 
				 while ((readCount = fis.read(temp)) > 0) {
					 System.arraycopy(temp, 0, bytes, writePosition, readCount);
					 writePosition += readCount;
				 }
				 
			 }
		
		} catch (IOException e) {
			e.printStackTrace();
			// Any read error makes the method return null instead of a partly filled array.
			bytes = null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					
				}
				
			}
			
		}
		
		return bytes;
	
	}
	
	/**
	 * 转移文件
	 * @param src 原文件
	 * @param music 目标文件
	 * 
	 */
	public static void writeMusic(File src, File music) {
		try {
			LogUtil.error("music.getParent()=" + music.getParent());
			if (!music.getParentFile().exists()) {//判断文件的父文件夹是否存在
				music.getParentFile().mkdirs();
			}
			if (!music.exists()) {
				music.createNewFile();
			}
			FileInputStream fis = new FileInputStream(src);
			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates an existing target, so the copy replaces any earlier
				// content of music.
				fos = new FileOutputStream(music);
				byte[] buffer = new byte[1024];
				int readCount;
				// Each chunk writes only readCount bytes, so a short final read does not copy
				// stale bytes from the buffer.
				while ((readCount = fis.read(buffer))!=-1)
				{
					fos.write(buffer, 0, readCount);
					buffer = new byte[1024];
				}
			} finally {
				try {
					if (fos != null) {
						fos.close();
					}
				} finally {
					fis.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取文件夹大小
	 * @param filePath 文件夹完整绝对路径
	 * @return 文件夹大小 bytes -1=java.lang.Exception
	 * 
	 */
	public static long getFilePathSize(String filePath){
		// -1 is returned for a null, empty or nonexistent path; an existing plain file gives 0
		// because listFiles returns null for it, so only directories produce a real total.
		long size = -1;
		if (!ToolsUtil.isStringNullOrEmpty(filePath)){
			File f;
			try {
				f=new File(filePath);
			} catch (Exception e) {
				return size;
			}
			if(f.exists()){
				size = 0;
				File flist[]=f.listFiles();
				for(int i =0;flist != null && i<flist.length;i++){
					if(flist[i].isDirectory()){
						// Subdirectory sizes are added recursively; for example, a folder with a
						// 100-byte file and a subfolder holding a 50-byte file totals 150.
						size+=getFilePathSize(flist[i].getAbsolutePath());
					}else{
						size+=flist[i].length();
					}
				}
			}
		}
		return size;	
	}
	
	/**
	 * 获取文件去掉后缀名的文件名称
	 * @param fileName 文件名称
	 * @return 某个文件去掉后缀名的文件名称
	 * 
	 */
	public static String getFileNameExceptExtision(String fileName) {
		// Null or empty input gives null; otherwise the text from the last "." on is cut, so
		// "song.v2.mp3" becomes "song.v2", and a name without a dot is returned as is.
		if (ToolsUtil.isStringNullOrEmpty(fileName)) {
			fileName = null;
		} else {
			if (fileName.contains(".")) {
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
			}
		}
		
		return fileName;
	}
	
	/**
	 * 获取某个文件后缀名
	 * @param fileName 文件名称
	 * @return 某个文件后缀名
	 * 
	 */
	public static String getFileNameExtision(String fileName) {
		if (ToolsUtil.isStringNullOrEmpty(fileName)) {
			fileName = null;
		} else {
			if (fileName.contains(".")) {
				// Example: "song.v2.mp3" gives "mp3"; a name ending in "." gives an empty string,
				// and one without a dot gives null.
				fileName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
			} else {
				fileName = null;
			}
		}
		
		return fileName;
	}
	
	/**
	 * 从绝对路径名中获取完整的文件名称
	 * @param absolutePath 绝对路径名
	 * @return 完整的文件名称
	 * 
	 */
	public static String getFullFileNameFromAbsolutePath(String absolutePath) {
		if (ToolsUtil.isStringNullOrEmpty(absolutePath)) {
			absolutePath = null;
		} else {
			// Only the part after the last separator is kept, so a path ending in the separator
			// gives an empty string; a name without separators is returned unchanged.
			if (absolutePath.contains(File.separator)) {
				absolutePath = absolutePath.substring(absolutePath.lastIndexOf(File.separator) + 1, absolutePath.length());
			}
		}
		
		return absolutePath;
	}
	
	/**
	 * 获取mp3音乐文件信息(id3v1)
	 * @param file 要解析的mp3音乐文件
	 * @return {标题, 歌手, 专辑, 年代，备注}
	 * 
	 */
	public static String[] getMp3MusicTag(File file) {
		String[] musicTags = {"", "", "", "", ""};
		byte[] tagData = new byte[128];
		RandomAccessFile movieFile = null;

		try {
			// An ID3v1 tag occupies the last 128 bytes and starts with "TAG"; a file shorter than
			// 128 bytes makes seek fail, the exception is swallowed, and five empty strings are
			// returned.
			movieFile = new RandomAccessFile(file, "r");
			// 移动到最后128个字节
			movieFile.seek(movieFile.length() - 128);
			// 读取最后128个字节
			movieFile.read(tagData);

			if (tagData.length == 128) {
				String tag = new String(tagData, 0, 3);
				if ("TAG".equalsIgnoreCase(tag)) {
					/**
					 * 各个参数的长度为 经测试，编码为单字节。 标准是空字节填补，不足30
					 * -> 标题30，歌手30，专辑30，年代4，备注28
					 * [标题，作者，专辑，年代，是否含有音轨标记(若为0，则type为0)+音轨标记, 音乐类型type]
					 */
					musicTags[0] = new String(tagData, 3, 30, "utf-8").trim();
					musicTags[1] = new String(tagData, 33, 30, "utf-8").trim();
					musicTags[2] = new String(tagData, 63, 30, "utf-8").trim();
					musicTags[3] = new String(tagData, 93, 4, "utf-8").trim();
					musicTags[4] = new String(tagData, 97, 28, "utf-8").trim();
				}
			}
		} catch (Exception exception) {
		} finally {
			try {
				if (movieFile != null) {
					movieFile.close();
					movieFile = null;
				}
			} catch (IOException IOexception) {
			}

		}
		return musicTags;
	}
	
}
