/*
 * Moves ringtone files into BaseConstants.downloadPath while a progress dialog counts through
 * them. buildDialog gathers two sets: every download record from RingtoneHelper2, and the .mp3
 * files directly in the old folder that no record points to. A background thread copies each file
 * and deletes its source. For records it also saves the new path. All view changes are posted to a
 * Handler built on the constructing thread, so they run there in queue order. The dialog closes
 * itself about a second after the last file.
 */
package com.talnevio.ring.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.db.RingtoneHelper2;
import com.talnevio.ring.model.DownloadRingtone;
import com.talnevio.ring.model.NativeMusic;
import com.talnevio.ring.service.DownloadList;
import com.talnevio.ring.util.DialogUtil;
import com.talnevio.ring.util.FileUtil;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用于移动已下载的铃声到新设置的下载路径
 * 
 * @Package com.talnevio.ring.dialog
 */
public class DownloadMusicMoveDialog
{

    /** Activity执行环境 */
    private Context                   context;
    /**
     * Created in the constructor, so it posts to the constructing thread's Looper. The worker
     * thread sends every label and progress change through it.
     */
    private Handler                   handler;
    private RingtoneHelper2           helper;
    /**
     * Every download record in the database, including records outside oldPath.
     */
    private List<DownloadRingtone>    list;
    /**
     * Untracked .mp3 files found directly in oldPath.
     */
    private List<NativeMusic>         list2;
    private Dialog                    dialog;
    /** 文件个数统计 */
    private int                       fileCount;
    /** 文件总数统计 */
    private int                       listSize;

    /**
     * 构造函数
     * 
     * @param context
     *            Activity执行环境
     */
    public DownloadMusicMoveDialog(Context context)
    {
        this.context = context;
        handler = new Handler();
        helper = new RingtoneHelper2(context);
    }

    /**
     * 构建对话框
     * 
     * @param oldPath
     *            已有铃声目录
     */
    @SuppressLint("InflateParams")
    public void buildDialog(String oldPath)
    {

        // Both lists are rebuilt on every call, so nothing carries over from an earlier call.
        list = new ArrayList<DownloadRingtone>();
        list2 = new ArrayList<NativeMusic>();
        list.addAll(helper.queryDownload());
        // listFiles returns null for a missing or unreadable folder, and then only database
        // records are moved. Subfolders fail the isFile check and are not scanned.
        File[] files = new File(oldPath).listFiles();
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                if (files[i].isFile())
                {
                    // Only files whose extension FileUtil reports as "mp3" are considered.
                    if ("mp3".equals(FileUtil.getFileNameExtision(files[i].getName())))
                    {
                        boolean isContinue = false;
                        // A file whose absolute path equals a record's path is already in list, so
                        // it is not added a second time. For n files and m records this is n*m
                        // comparisons.
                        for (DownloadRingtone model : list)
                        {
                            if (files[i].getAbsolutePath().equals(model.getPath()))
                            {
                                isContinue = true;
                                break;
                            }
                        }
                        if (!isContinue)
                        {
                            NativeMusic model = new NativeMusic();
                            model.setAbsolutePath(files[i].getAbsolutePath());
                            model.setName(files[i].getName());
                            list2.add(model);
                        }
                        else
                        {
                            isContinue = false;
                        }
                    }
                }
            }
        }

        LogUtil.info("list.size()=" + list.size() + ", list2.size()=" + list2.size());

        // With nothing to move, no dialog is shown and the method returns.
        if (list.size() != 0 || list2.size() != 0)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_download_music_move, null);

            final TextView state = (TextView) view.findViewById(R.id.state);
            final TextView count = (TextView) view.findViewById(R.id.count);
            final TextView tvProgress = (TextView) view.findViewById(R.id.tvProgress);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);

            state.setText("准备中...");
            progressBar.setProgress(0);
            // The check above makes listSize at least 1, so the percentage division below never
            // divides by zero.
            listSize = list.size() + list2.size();
            fileCount = 0;
            tvProgress.setText("0%");

            dialog = new DialogUtil().buildSettingDialog(context, view, "移动铃声到新路径", true, true, false, 1, 0,
                    false);
            // The user cannot close it, so it stays until the worker thread dismisses it.
            dialog.setCancelable(false);
            dialog.show();

            Thread thread = new Thread()
            {
                public void run()
                {
                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            count.setVisibility(View.VISIBLE);
                        }
                    });
                    // Each file posts two Runnables: one before the copy, which increments
                    // fileCount and names the file, and one after it, which turns fileCount into a
                    // percentage. Both go through the same Handler, so each increment runs before
                    // its percentage.
                    for (final DownloadRingtone model : list)
                    {
                        LogUtil.info("正在移动第" + fileCount + "个文件: "
                                + (ToolsUtil.isStringNullOrEmpty(model.getMusicName()) ? "未知歌曲" : model.getMusicName()));
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                fileCount++;
                                state.setText("正在移动：" + (ToolsUtil.isStringNullOrEmpty(model.getPath()) ? "未知歌曲" : FileUtil.getFullFileNameFromAbsolutePath(model.getPath())));
                                count.setText("第" + fileCount +"首 / 共" + listSize + "首");
                            }
                        });
                        if (!ToolsUtil.isStringNullOrEmpty(model.getPath()))
                        {
                            File oldFile = new File(model.getPath());
                            // The target is the download folder followed by the old file name, so
                            // downloadPath has to end with a separator.
                            File newFile = new File(BaseConstants.downloadPath + oldFile.getName());
                            // Skips missing files and files already at the target path, so a file
                            // that has already been moved is left alone.
                            if (oldFile.isFile() && oldFile.exists()
                                    && !oldFile.getAbsolutePath().equals(newFile.getAbsolutePath()))
                            {
                                // Copy, then delete the source and record the new path only when
                                // the copy is complete. Otherwise the original file is kept.
                                FileUtil.writeMusic(oldFile, newFile);
                                // Equal length is the completion test. For example, a
                                // 3,145,728-byte source needs a 3,145,728-byte copy before it is
                                // deleted.
                                if (newFile.isFile() && newFile.length() == oldFile.length())
                                {
                                    oldFile.delete();
                                    model.setPath(newFile.getAbsolutePath());
                                    // Saves the new path so the record follows the file. A record
                                    // whose copy fails keeps its old path.
                                    helper.updateDownload(model);
                                }
                            }
                        }
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                // Integer percentage. For example, 3 of 7 files gives 300 / 7 =
                                // 42.
                                int progress = fileCount * 100 / listSize;
                                tvProgress.setText(progress + "%");
                                progressBar.setProgress(progress);
                            }
                        });
                    }

                    // Reloads the shared download list from the database once all record paths are
                    // saved, before the untracked files are handled.
                    DownloadList.setAllDownload(helper.queryDownload());

                    for (final NativeMusic model : list2)
                    {
                        LogUtil.info("正在移动第" + fileCount + "个文件: "
                                + (ToolsUtil.isStringNullOrEmpty(model.getName()) ? "未知歌曲" : model.getName()));
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                fileCount++;
                                state.setText("正在移动：" + (ToolsUtil.isStringNullOrEmpty(model.getName()) ? "未知歌曲" : model.getName()));
                                count.setText("第" + fileCount +"首 / 共" + listSize + "首");
                            }
                        });
                        // Untracked files have no record to update, so each one is only copied and
                        // then its source deleted.
                        File oldFile = new File(model.getAbsolutePath());
                        File newFile = new File(BaseConstants.downloadPath + oldFile.getName());
                        if (oldFile.isFile() && oldFile.exists())
                        {
                            FileUtil.writeMusic(oldFile, newFile);
                            oldFile.delete();
                        }
                        handler.post(new Runnable()
                        {
                            
                            @Override
                            public void run()
                            {
                                int progress = fileCount * 100 / listSize;
                                tvProgress.setText(progress + "%");
                                progressBar.setProgress(progress);
                            }
                        });
                    }

                    LogUtil.info("移动完成");

                    handler.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            state.setText("移动完成");
                        }
                    });

                    try
                    {
                        // Keeps "move complete" on screen for about a second. An interrupt is
                        // ignored and only shortens the wait.
                        sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                    }

                    dialog.dismiss();
                };
            };
            thread.start();
        }
    }
}
