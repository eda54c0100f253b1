/*
 * Searches ringtones on a server by keyword or by tag, one page at a time, and shows the results
 * in a pull-to-refresh list. It also mirrors the global player's state in the title bar. onCreate
 * reads the search mode and terms from the launching intent, builds the views and starts the first
 * request. getSearchResult posts the request and, in its callback, changes dataList, page and
 * count. It then sends a message code to MyHandler, which redraws the list, the status text and
 * the empty-result panel. The search button, the pull listeners, the callback and the handler all
 * share page, downOrUpstate, type and searchFinished, so the value each one leaves behind decides
 * what the next request does.
 */
package com.talnevio.ring.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.talnevio.ring.adapter.MusicAdapter;
import com.talnevio.ring.adapter.SearchTextAdapter;
import com.talnevio.ring.config.TalneVioStatistics;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.db.SearchTextHelper;
import com.talnevio.ring.enums.MusicSortEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.model.MusicInfo;
import com.talnevio.ring.util.AudioTrackPlayer;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ScreenManager;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.PlayButton;
import com.talnevio.ring.widget.PullToRefreshBase;
import com.talnevio.ring.widget.PullToRefreshListView;
import com.talnevio.ringtwo.ParentActivity;
import com.talnevio.ringtwo.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sso.UMSsoHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two-way refresh listener, so pulling the list down calls onPullDownToRefresh2 and
 * pulling it up calls onPullUpToRefresh2.
 */
public class SearchListActivity extends ParentActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView> {

    /**
     * Next page number to request. It is reset to 1 for a new search, a retry or a pull down, and
     * the callback increments it after each parsed page.
     */
    private int page = 1;
    /**
     * Keyword of the last search that was started; the search button does nothing when the box
     * holds this same text.
     */
    private String lastKeyword;
    private List<MusicInfo> dataList;
    private MusicAdapter adapter;
    /**
     * Stays -1 when the intent has no "type" extra; then no request is started and the status
     * format string is empty.
     */
    private int type;// 0--关键字搜索，1--标签搜索
    private String searchString;//搜索关键字
    private String searchId;//标签id
    private AutoCompleteTextView edittext;
    private InputMethodManager imm;
    private View searchBtn;
    private SearchTextHelper shared;
    private List<String> list;
    private ListView listView;
    /**
     * 0 means a new search, 1 a pull up and 2 a pull down; only 2 makes the callback replace the
     * list instead of appending to it.
     */
    private int downOrUpstate = 0;
    /**
     * HTML templates passed through String.format and Html.fromHtml; the single %s receives the
     * keyword or tag text while a request is running.
     */
    private String searching1 = "<font color= '#666666'>搜索关键字</font><font color= '#FF4742'>%s</font>" +
            "<font color= '#666666'>，</font><br><font color= '#666666'>正在搜索...</font>";
    private String searching2 = "<font color= '#666666'>搜索标签</font><font color= '#FF4742'>%s</font>" +
            "<font color= '#8666666'>，</font><br><font color= '#666666'>正在搜索...</font>";
    /**
     * Result templates take two %s values, the search text and count. For example, "rain" with
     * count 37 renders the keyword line followed by a line with 37 as the number of matching
     * ringtones.
     */
    private String searchResult1 = "<font color= '#666666'>搜索关键字</font><font color= '#FF4742'>%s</font>" +
            "<font color= '#666666'>，</font><br><font color= '#666666'>共有 %s 条相关铃声</font>";
    private String searchResult2 = "<font color= '#666666'>搜索标签</font><font color= '#FF4742'>%s</font>" +
            "<font color= '#666666'>，</font><br><font color= '#666666'>共有 %s 条相关铃声</font>";
    private TextView searchCount;
    private LinearLayout noResourcesFound;
    private MyHandler handler;
    private Animation rotate;
    private ImageView progressImg;
    private BroadcastReceiver receiver;
    private PlayButton titleButtonPlay;
    private RelativeLayout titlePlayerParent;
    private TextView titleText, titleName, titleAuthor;
    private PullToRefreshListView pullDownView;
    private RelativeLayout pullDownViewParent;
    private ImageView clearText;
    /**
     * Set false when the search button starts a request and set true again by MyHandler; while
     * false, further button searches are ignored.
     */
    private boolean searchFinished = true;
    private TextView progressTitle;
    /**
     * Overwritten by each successfully parsed response; only the 100000 redraw shows it, so after
     * a failed request the previous value is displayed.
     */
    private int count = 0; //搜索结果数量
    /**
     * Kept up to date by the scroll listener: true only when the adapter's playing row is inside
     * the visible range of a non-empty list.
     */
    private boolean updateUI = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);

        initObj(this);

        // The three extras pick the mode: keyword searches use "content", tag searches use
        // "searchid", and "content" is also the text shown in the status line.
        type = getIntent().getIntExtra("type", -1);
        searchString = getIntent().getStringExtra("content");
        searchId = getIntent().getStringExtra("searchid");

        getWindow().setSoftInputMode(// 键盘默认隐藏
                LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText("搜索结果");
        TextView titleText2 = (TextView) findViewById(R.id.titleText2);
        titleText2.setText("搜索结果");
        findViewById(R.id.backButton).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back closes the screen through ScreenManager rather than by calling
                        // finish directly.
                        ScreenManager.popActivity(SearchListActivity.this);
                    }
                });

        titlePlayerParent = (RelativeLayout) findViewById(R.id.titlePlayerParent);
        titleButtonPlay = (PlayButton) findViewById(R.id.titleButtonPlay);
        titleName = (TextView) findViewById(R.id.titleName);
        titleAuthor = (TextView) findViewById(R.id.titleAuthor);
        titleButtonPlay.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(SearchListActivity.this, "use_global_playing_button");
                        TalneVioStatistics.onEvent("暂停");
                        // The extra is read from the player before destroyPlaying runs, so
                        // receivers learn which screen owned the playback that is being stopped.
                        Intent intent = new Intent("com.talnevio.globalStopPlaying");
                        intent.putExtra("playingActivity", UserConstants.getPlayer(SearchListActivity.this).getPlayingActivity());
                        sendBroadcast(intent);
                        UserConstants.getPlayer(SearchListActivity.this).destroyPlaying();
                    }
                });
        // If any screen left the shared player buffering or playing, the title bar shows the
        // player controls instead of the plain title.
        if (UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_STOPPED
                && UserConstants.getPlayer(this).getPlayState() != AudioTrackPlayer.PLAYSTATE_ERROR) {
            titleText.setVisibility(View.GONE);
            titlePlayerParent.setVisibility(View.VISIBLE);
            String nameStr = UserConstants.getPlayer(this).getMusicName();
            titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
            String authorStr = UserConstants.getPlayer(this).getAuthor();
            titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
            titleButtonPlay.reset();
            // Playing needs both start and prepared; buffering only starts the button, and
            // prepared follows later through the startPlaying broadcast.
            switch (UserConstants.getPlayer(this).getPlayState()) {
                case AudioTrackPlayer.PLAYSTATE_PLAYING:
                    titleButtonPlay.start();
                    titleButtonPlay.prepared();
                    break;
                case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                    titleButtonPlay.start();
                    break;
                default:
                    break;
            }
        }

        // The handler keeps only a weak reference, so queued messages do not keep a closed
        // activity alive.
        handler = new MyHandler(this);

        rotate = AnimationUtils.loadAnimation(this, R.anim.progress_rotate); // 动画

        pullDownViewParent = (RelativeLayout) findViewById(R.id.listViewParent);
        noResourcesFound = (LinearLayout) findViewById(R.id.noResourcesFound);

        progressImg = (ImageView) findViewById(R.id.progress_img);
        progressTitle = (TextView) findViewById(R.id.progress_title);
        // The spinner starts at once because the first request is fired at the end of onCreate.
        progressImg.startAnimation(rotate);

        findViewById(R.id.nrf_refresh).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Retry is only reachable from the no-results panel, which appears when dataList
                // is empty, so the callback will take its first-page branch.
                noResourcesFound.setVisibility(View.GONE);
                pullDownViewParent.setVisibility(View.GONE);
                progressImg.startAnimation(rotate);
                progressImg.setVisibility(View.VISIBLE);
                progressTitle.setVisibility(View.VISIBLE);
                page = 1;
                String str = "";
                if (type == 0) {
                    str = searching1;
                    getSearchResult(searchString, null);
                } else if (type == 1) {
                    str = searching2;
                    getSearchResult(null, searchId);
                }
                // The status line uses searchString even for tag searches; there it holds the
                // "content" extra that was passed in.
                searchCount.setText(Html.fromHtml(String.format(str, searchString)));
            }
        });

        pullDownView = (PullToRefreshListView) findViewById(R.id.pull_down_view);
        pullDownView.setOnRefreshListener2(this);

        listView = pullDownView.getRefreshableView();
        searchCount = (TextView) findViewById(R.id.search_count);
        String str = "";
        if (type == 0) {
            str = searching1;
        } else if (type == 1) {
            str = searching2;
        }
        // When type is neither 0 nor 1, str stays empty and the status line is blank.
        searchCount.setText(Html.fromHtml(String.format(str, searchString)));
        dataList = new ArrayList<MusicInfo>();
        adapter = new MusicAdapter(this, dataList, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: if the playing position is 12 and rows 3 to 10 are visible, updateUI
                // becomes false; if it is 5, updateUI becomes true.
                if (dataList.size() == 0 || !(adapter.getPlayingPosition() >= listView.getFirstVisiblePosition() &&
                        adapter.getPlayingPosition() <= listView.getLastVisiblePosition())) {
                    updateUI = false;
                } else {
                    updateUI = true;
                }
            }
        });

        shared = new SearchTextHelper(this);// 初始化
        // Saved search history is read once here and becomes the source of suggestions for the
        // box.
        list = shared.search();// 查找数据以便设置AutoCompleteTextView的适配器
        edittext = (AutoCompleteTextView) findViewById(R.id.search_edit);
        clearText = (ImageView) findViewById(R.id.clearText);
        // Suggestions appear after one typed character.
        edittext.setThreshold(1);// 输入1个字母就开始查找
        if (type == 0) {
            edittext.setText(searchString);
            // The cursor is placed after the preset keyword so that typing continues at the end.
            edittext.setSelection(searchString.length());
        } else if (type == 1) {
            edittext.setText("");
        }
        SearchTextAdapter textAdapter = new SearchTextAdapter(this, list, 5);
        edittext.setAdapter(textAdapter);
        edittext.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Choosing a suggestion writes it into the box and runs the same path as pressing
                // the search button.
                searchString = (String) arg0.getItemAtPosition(arg2);
                edittext.setText(searchString);
                searchBtn.performClick();
            }
        });
        edittext.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
                // Enter starts a search only on key up. Returning true for both down and up
                // consumes the key, so one press gives exactly one search.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (arg2.getAction() == KeyEvent.ACTION_UP) {
                        searchBtn.performClick();
                    }
                    return true;
                }
                return false;
            }
        });
        edittext.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {
                // The clear icon is shown only while the box holds text.
                if (edittext.getText().toString().length() > 0) {
                    clearText.setVisibility(View.VISIBLE);
                } else {
                    clearText.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
        clearText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                edittext.setText("");
                clearText.setVisibility(View.GONE);
            }
        });

        searchBtn = findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 输入法横行，点击搜索时隐藏输入法
                imm.hideSoftInputFromWindow(searchBtn.getWindowToken(), 0);
                searchString = edittext.getText().toString();
                if (ToolsUtil.isStringNullOrEmpty(searchString)) {
                    ToolsUtil.makeToast(SearchListActivity.this, "请输入搜索内容");
                    edittext.requestFocus();
                } else {
                    // All spaces are removed, not just trimmed: "red rose" becomes "redrose", and
                    // that text is saved, shown and searched.
                    searchString = searchString.replace(" ", "");

                    // Asks whoever listens for this action to add the stripped keyword to the
                    // search history.
                    Intent intent = new Intent("com.talnevio.addSearchHistory");
                    intent.putExtra("history", searchString);
                    sendBroadcast(intent);

                    edittext.setText(searchString);
                    edittext.setSelection(searchString.length());

                    // A repeated keyword, or a click while a button search is still running, does
                    // nothing. Otherwise the screen switches to keyword mode, even if it was
                    // opened for a tag.
                    if (!searchString.equals(lastKeyword) && searchFinished) {
                        TalneVioStatistics.onEvent("点击", "搜索");
                        type = 0;
                        page = 1;
                        downOrUpstate = 0;
                        // Clearing the list makes the callback take its first-page branch, which
                        // redraws with the new count and scrolls to the top.
                        dataList.clear();
                        searchFinished = false;
                        noResourcesFound.setVisibility(View.GONE);
                        pullDownViewParent.setVisibility(View.GONE);
                        progressImg.startAnimation(rotate);
                        progressImg.setVisibility(View.VISIBLE);
                        progressTitle.setVisibility(View.VISIBLE);
                        String str = "";
                        // type was set to 0 just above, so this always selects searching1.
                        if (type == 0) {
                            str = searching1;
                        } else if (type == 1) {
                            str = searching2;
                        }
                        searchCount.setText(Html.fromHtml(String.format(str, searchString)));

                        lastKeyword = searchString;

                        getSearchResult(searchString, null);
                    }
                }
            }
        });

        imm = (InputMethodManager) edittext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Seeds lastKeyword with the intent text, so pressing search without editing it does not
        // repeat the first request.
        lastKeyword = searchString;
        if (type == 0) {
            getSearchResult(searchString, null);
        } else if (type == 1) {
            getSearchResult(null, searchId);
        }

        // Keeps the title bar player in step with playback broadcasts. It is registered for as
        // long as the activity lives and is removed in onDestroy.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.talnevio.startBuffering".equals(intent.getAction())) {
                    titleText.setVisibility(View.GONE);
                    titlePlayerParent.setVisibility(View.VISIBLE);
                    String nameStr = intent.getStringExtra("titleName");
                    titleName.setText(ToolsUtil.isStringNullOrEmpty(nameStr) ? "未知歌曲" : nameStr);
                    String authorStr = intent.getStringExtra("titleAuthor");
                    titleAuthor.setText(ToolsUtil.isStringNullOrEmpty(authorStr) ? "佚名" : authorStr);
                    titleButtonPlay.reset();
                    titleButtonPlay.start();
                } else if ("com.talnevio.startPlaying".equals(intent.getAction())) {
                    titleButtonPlay.prepared();
                } else if ("com.talnevio.updateProgress".equals(intent.getAction())) {
                    // A missing extra gives -1 and, like any value outside 0 to 100, leaves the
                    // progress unchanged.
                    int progress = intent.getIntExtra("progress", -1);
                    if (progress >= 0 && progress <= 100) {
                        titleButtonPlay.cusview.setProgress(progress);
                    }
                } else if ("com.talnevio.stopPlaying".equals(intent.getAction())) {
                    titlePlayerParent.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    titleButtonPlay.reset();
                } else if ("com.talnevio.globalStopPlaying".equals(intent.getAction())) {
                    // List rows are reset only when the stopped playback belonged to the screen
                    // whose id the broadcast gives as 20.
                    if (20 == intent.getIntExtra("playingActivity", -1)) {
                        adapter.lastPlayingHolderReset();
                        adapter.lastMenuOpenedHolderReset();
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.talnevio.startBuffering");
        filter.addAction("com.talnevio.startPlaying");
        filter.addAction("com.talnevio.stopPlaying");
        filter.addAction("com.talnevio.updateProgress");
        filter.addAction("com.talnevio.globalStopPlaying");
        registerReceiver(receiver, filter);
    }

    /**
     * Exactly one of the two arguments is non-null in the shown callers: musicName for keyword
     * mode and groupid for tag mode. The keyword is trimmed and the sort is always BOOST.
     */
    private void getSearchResult(String musicName, String groupid) {
        AjaxParams ajaxParams = new AjaxParams();
        if (musicName != null) {
            ajaxParams.put("music", musicName.trim());
        }
        ajaxParams.put("sort", MusicSortEnum.BOOST.name());
        if (groupid != null) {
            ajaxParams.put("groupId", groupid);
        }
        LogUtil.info("music=" + musicName + ", sort=" + MusicSortEnum.BOOST.name() + ", groupId=" + groupid);
        // The page number is read from the field when the request is built, so it must be set
        // before this call.
        finalHttp.post("http://iface.ringapp.example/service/search/music/{page}"
                .replace("{page}", String.valueOf(page)), ajaxParams,
                new AjaxCallBack<String>() {
                    @Override
                    public void onSuccess(String t) {
                        LogUtil.error("getSearchResult onSuccess=" + t);
                        String code;
                        String message;
                        try {
                            // A body that is not JSON, or that lacks code or message, ends in the
                            // same 100000 redraw as an empty response; the list keeps its current
                            // rows.
                            JSONObject jsonObject = new JSONObject(t);
                            code = jsonObject.getString("code");
                            message = jsonObject.getString("message");
                        } catch (JSONException e) {
                            handler.sendEmptyMessage(100000);
                            return;
                        }
                        // Only code S001 leads to parsing results; any other code goes straight to
                        // the 100000 redraw.
                        if ("S001".equals(code)) {
                            List<MusicInfo> list = null;
                            try {
                                // message is itself a JSON string holding count and result, and
                                // result is parsed by Gson into MusicInfo objects.
                                JSONObject jsonObject = new JSONObject(message);
                                count = jsonObject.getInt("count");
                                list = gson.fromJson(
                                        jsonObject.getString("result"),
                                        new TypeToken<List<MusicInfo>>() {
                                        }.getType());
                            } catch (JSONException e) {
                                handler.sendEmptyMessage(100000);
                                return;
                            } catch (JsonSyntaxException e) {
                                handler.sendEmptyMessage(100000);
                                return;
                            }
                            // An empty list here means a new search, a retry or the first load, so
                            // the page is appended and the full 100000 redraw runs.
                            if (dataList.size() == 0) {
                                if (list != null) {
                                    dataList.addAll(list);
                                    page++;
                                }
                                handler.sendEmptyMessage(100000);
                            } else {
                                Message msg = new Message();
                                // A pull down empties the list before appending, and 100001 is
                                // sent so that playback started from the old rows can be stopped.
                                if (downOrUpstate == 2) {
                                    dataList.clear();
                                    msg.what = 100001;
                                } else {
                                    msg.what = 100002;
                                    // An empty but non-null page still advances page: page 3
                                    // returning no rows moves page to 4.
                                    if (list != null && list.size() == 0) {
                                        ToolsUtil.makeToast(SearchListActivity.this, "下面没有了");
                                    }
                                }
                                // page advances only when a list was parsed. If the result field
                                // holds null, the list stays null, so the next pull asks for the
                                // same page again.
                                if (list != null) {
                                    dataList.addAll(list);
                                    page++;
                                }
                                handler.sendMessage(msg);
                            }
                        } else {
                            handler.sendEmptyMessage(100000);
                        }
                    }

                    @Override
                    public void onFailure(String s, int errorNo, String strMsg) {
                        LogUtil.error("getSearchResult onFailure=" + strMsg + " (" + errorNo + ")");
                        // The network toast appears only for error number 0; every failure still
                        // sends 100000 so that the spinner and the refresh indicator close.
                        if (errorNo == 0) {
                            ToolsUtil.makeToast(SearchListActivity.this, "网络好像不太给力哦");
                        }
                        handler.sendEmptyMessage(100000);
                    }
                });
    }

    /**
     * Exposes the flag that the scroll listener keeps, reporting whether the playing row is on
     * screen.
     */
    public boolean getUpdateUI() {
        return updateUI;
    }

    public void setUpdateUI(boolean updateUI) {
        this.updateUI = updateUI;
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate; without it, the receiver would outlive the
        // activity.
        unregisterReceiver(receiver);
        // Removes this activity from ScreenManager's records without calling finish again, since
        // it is already being destroyed.
        ScreenManager.popActivityWithoutFinish(this);
        super.onDestroy();
    }


    /** 注册UMeng */
	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent session tracking: onResume is called after super, and onPause is called
		// before super.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onPullDownToRefresh2(
			PullToRefreshBase<ListView> refreshView) {
		// 下拉
		downOrUpstate = 2;
		// A pull down restarts at page 1 and does not check searchFinished, so it can run while a
		// button search is still pending.
		page = 1;
		String str = "";
		if (type == 0) {
			str = searching1;
			getSearchResult(searchString, null);
		} else if (type == 1) {
			str = searching2;
			getSearchResult(null, searchId);
		}
		searchCount.setText(Html.fromHtml(String.format(str, searchString)));
	}

	@Override
	public void onPullUpToRefresh2(
			PullToRefreshBase<ListView> refreshView) {
		// 上拉
		downOrUpstate = 1;
		// A pull up keeps page as it is, because the last successful parse already moved it to the
		// next page.
		if (type == 0) {
			getSearchResult(searchString, null);
		} else if (type == 1) {
			getSearchResult(null, searchId);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // Forwards the result to the single sign-on handler registered for this requestCode, if
        // there is one.
        UMSsoHandler ssoHandler = UserConstants.mController.getConfig().getSsoHandler(requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Runs the UI side of each response on this handler's thread. 100000 does a full redraw,
     * 100001 stops this screen's playback and then redraws, and 100002 only refreshes the appended
     * rows.
     */
    static class MyHandler extends Handler {

        private WeakReference<SearchListActivity> reference;

        public MyHandler(SearchListActivity activity) {
            reference = new WeakReference<SearchListActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchListActivity activity = reference.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 100000:
                    activity.progressImg.setVisibility(View.GONE);
                    activity.progressImg.clearAnimation();
                    activity.progressTitle.setVisibility(View.GONE);
                    activity.adapter.notifyDataSetChanged();
                    activity.pullDownView.onRefreshComplete();
                    String str = "";
                    if (activity.type == 0) {
                        str = activity.searchResult1;
                    } else if (activity.type == 1) {
                        str = activity.searchResult2;
                    }
                    // For example, type 0 with "rain" and count 37 renders the keyword line
                    // followed by a line with 37 as the number of matching ringtones.
                    activity.searchCount.setText(Html.fromHtml(String.format(str, activity.searchString, activity.count)));
                    if (activity.dataList.size() != 0) {
                        activity.noResourcesFound.setVisibility(View.GONE);
                        activity.pullDownViewParent.setVisibility(View.VISIBLE);
                        // A full redraw always scrolls back to the first row.
                        activity.listView.setSelection(0);
                        //查找列表中是否含有正在播放的歌曲
                        int position = -1;
                        // Finds the first row whose uuid equals the player's current music id.
                        for (int i = 0; i < activity.dataList.size(); i++) {
                            if (activity.dataList.get(i).getUuid().equals(UserConstants.getPlayer(activity).getMusicId())) {
                                position = i;
                                break;
                            }
                        }
                        // The row is marked only if the player's playingActivity equals 20.
                        // bufferingState becomes 1 for buffering, 2 for playing and 0 for any
                        // other state.
                        if (20 == UserConstants.getPlayer(activity).getPlayingActivity() && position != -1) {
                            int bufferingState = 0;
                            switch (UserConstants.getPlayer(activity).getPlayState()) {
                                case AudioTrackPlayer.PLAYSTATE_BUFFERING:
                                    bufferingState = 1;
                                    break;
                                case AudioTrackPlayer.PLAYSTATE_PLAYING:
                                    bufferingState = 2;
                                    break;
                                default:
                                    break;
                            }
                            activity.adapter.setPlayingPosition(position, bufferingState);
                        }
                    } else {
                        // An empty list shows the no-results panel, whose refresh button retries
                        // the same search.
                        activity.pullDownViewParent.setVisibility(View.GONE);
                        activity.noResourcesFound.setVisibility(View.VISIBLE);
                    }
                    activity.searchFinished = true;
                    break;
                case 100001:
                    // After a pull down has replaced the rows, playback owned by this screen is
                    // stopped, but only if it is playing, not buffering.
                    if (20 == UserConstants.getPlayer(activity).getPlayingActivity() && UserConstants.getPlayer(activity).getPlayState() == AudioTrackPlayer.PLAYSTATE_PLAYING) {
                        Intent intent = new Intent("com.talnevio.globalStopPlaying");
                        intent.putExtra("playingActivity", UserConstants.getPlayer(activity).getPlayingActivity());
                        activity.sendBroadcast(intent);
                        UserConstants.getPlayer(activity).destroyPlaying();
                    }
                    // Queues 100000 behind this message, so the full redraw runs after the stop
                    // broadcast has been sent.
                    sendEmptyMessage(100000);
                    break;
                case 100002:
                    // The append path does not scroll to the top, does not update the count text
                    // and does not search for the playing row.
                    activity.adapter.notifyDataSetChanged();
                    activity.pullDownView.onRefreshComplete();
                    activity.searchFinished = true;
                    break;
            }
        }

    }

}
