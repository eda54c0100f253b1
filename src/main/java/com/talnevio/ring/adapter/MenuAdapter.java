/*
 * Lists Menu items with cover, title, author and counts. When hosted by CollectionManagerActivity
 * or PlayingHistoryActivity, it also adds a per-row check image that slides in or out as the host
 * enters or leaves multi-choice mode. Selection lives in isCheck, indexed by position, which the
 * host reads and replaces through getIsCheck and setIsCheck. notifyDataSetChanged rebuilds isCheck
 * only after setCreateIsCheck(true). Two flags, isAnimationLoadCompleted and exitMode, are shared
 * by all rows: rows bound before one row's animation ends all animate, and rows bound after it
 * just show or keep the check. deleteCollection posts a removal request and reports the outcome to
 * CollectionManagerActivity.
 */
package com.talnevio.ring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnevio.ring.activity.CollectionManagerActivity;
import com.talnevio.ring.activity.PlayingHistoryActivity;
import com.talnevio.ring.config.BaseConstants;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.dialog.DeleteDialog;
import com.talnevio.ring.enums.LoveModelEnum;
import com.talnevio.ring.https.AjaxCallBack;
import com.talnevio.ring.https.AjaxParams;
import com.talnevio.ring.https.FinalHttp;
import com.talnevio.ring.model.Menu;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private List<Menu> list;
	private ImageManager manager;
	private ImageUtilForNative imageUtilForNative;
	private Animation checkboxTranslateIn;
	private FinalHttp finalHttp;
	private DeleteDialog deleteDialog;
	/**
	 * One flag per list item, created only for the two multi-choice hosts and null otherwise. Its
	 * length must cover every position that getView binds in multi-choice mode.
	 */
	private boolean[] isCheck;
	private int checkedNum = 0;
	/**
	 * Shared by all rows. Set by whichever slide animation ends first;
	 * setAnimationLoadCompletedFalse clears it.
	 */
	private boolean isAnimationLoadCompleted = false;
	/**
	 * Set when a slide-in ends and cleared when a slide-out ends. While true, leaving multi-choice
	 * slides the check out instead of hiding it at once.
	 */
	private boolean exitMode;
	/**
	 * A one-shot request, consumed by the next notifyDataSetChanged.
	 */
	private boolean createIsCheck = false;
	
	public MenuAdapter(Context context, List<Menu> list) {
		super();
		this.list = list;
		this.context = context;
		exitMode = false;
		finalHttp = new FinalHttp();
		inflater = LayoutInflater.from(context);
		manager = ImageManager.from(context, false);
		imageUtilForNative = ImageUtilForNative.from(context);
		
		// Only these two hosts get the selection array and animation.
		if (context instanceof CollectionManagerActivity || context instanceof PlayingHistoryActivity) {
			isCheck = new boolean[list.size()];
			for (int i=0; i<list.size(); i++) {
				isCheck[i] = false;
			}
			
			checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
			checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimationLoadCompleted = true;
				}
			});
		}
		
		deleteDialog = new DeleteDialog(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Menu getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		final Menu model = list.get(position);
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_menu, parent, false);
			
			holder.coverImg = (ImageView) convertView.findViewById(R.id.coverImg);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.count = (TextView) convertView.findViewById(R.id.count);
			
			holder.multiChoiceCheckBox = (ImageView) convertView.findViewById(R.id.multiChoiceCheckBox);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// A placeholder is shown instead of loading the cover during multi-choice, during exit
		// mode, or when dataSwitch is on. The exception is dataSwitch on with currentNetState 1,
		// where the real cover loads. For example, dataSwitch true with state 1 loads the cover;
		// with state 0 it shows the placeholder.
		if (((context instanceof CollectionManagerActivity && ((CollectionManagerActivity) context).isMultiChoice())
				|| (context instanceof PlayingHistoryActivity && ((PlayingHistoryActivity) context).isMultiChoice())
				|| exitMode || BaseConstants.dataSwitch)
				&& !(BaseConstants.dataSwitch && BaseConstants.currentNetState == 1)) {
			imageUtilForNative.displayFromResource(holder.coverImg, R.drawable.image_loading_1);
		} else {
			manager.displayImage(holder.coverImg, model.getTitleImg(),
					R.drawable.image_loading_1, R.drawable.image_load_failure_1);
		}

		holder.count.setText("收藏 " + model.getLikecount() + "　点赞 " + model.getPraiseCount());
		holder.title.setText(ToolsUtil.isStringNullOrEmpty(model.getTitle()) ? "未知歌单" : model.getTitle());
		holder.author.setText(ToolsUtil.isStringNullOrEmpty(model.getUserName()) ? "佚名" : model.getUserName());
		
		//多选操作动画
		if (context instanceof CollectionManagerActivity || context instanceof PlayingHistoryActivity) {
			boolean isMultiChoice = false;
			if (context instanceof CollectionManagerActivity) {
				isMultiChoice = ((CollectionManagerActivity) context).isMultiChoice();
			} else if (context instanceof PlayingHistoryActivity) {
				isMultiChoice = ((PlayingHistoryActivity) context).isMultiChoice();
			}
			
			if (!isMultiChoice) {
				// Leaving multi-choice: the slide-out starts only while the flag is false. Its end
				// hides the check, sets the flag and clears exitMode.
				if (exitMode) {
					Animation checkboxTranslateOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
					checkboxTranslateOut.setAnimationListener(new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							holder.multiChoiceCheckBox.clearAnimation();
							holder.multiChoiceCheckBox.setVisibility(View.GONE);
							isAnimationLoadCompleted = true;
							exitMode = false;
						}
					});
					if (!isAnimationLoadCompleted) {
						holder.multiChoiceCheckBox.startAnimation(checkboxTranslateOut);
					}
				} else {
					// Outside exit mode, the check is simply hidden.
					holder.multiChoiceCheckBox.setVisibility(View.GONE);
				}
			} else {
				// A fresh animation per bind, so each listener refers to its own row's holder.
				Animation checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
				checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
						isAnimationLoadCompleted = true;
						exitMode = true;
					}
				});
				// The check image comes from isCheck, so it survives view recycling.
				if (isCheck[position]) {
					holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
				} else {
					holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
				}
				// Rows bound after the first slide-in ends, such as rows scrolled into view, are
				// made visible without animating.
				if (!isAnimationLoadCompleted) {
					holder.multiChoiceCheckBox.startAnimation(checkboxTranslateIn);
				} else {
					holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * showToast controls both the progress dialog and the toasts. The host callbacks run either
	 * way: deleteItem then deleteSuccess on "SUCCESS", and deleteFail on a parse error, any other
	 * code or a request failure.
	 */
	public void deleteCollection(final Menu menu, final boolean showToast) {
		if (showToast) {
			deleteDialog.buildDialog(null);
		}
		AjaxParams ajaxParams = new AjaxParams();
		ajaxParams.put("uuid", menu.getUuid());
		ajaxParams.put("type", LoveModelEnum.PAPER.name());
		
		List<Header> listHeader = new ArrayList<Header>();
		// Authenticates with the current user's token, sent as a header.
		listHeader.add(new BasicHeader("token", UserConstants.getUserInfo().getToken()));
		Header[] headers = new Header[listHeader.size()];
		listHeader.toArray(headers);
		
		finalHttp.post("http://iface.example/iface/token/removelike",
				headers, ajaxParams, null, new AjaxCallBack<String>() {
			
			@Override
			public void onSuccess(String t) {
				LogUtil.error("deleteCollection onSuccess="+t);
				
				String code;
				try {
					// The reply must be JSON with a string "code"; a parse failure is handled like
					// a failed delete.
					code = new JSONObject(t).getString("code");
				} catch (JSONException e) {
					if (showToast) {
						deleteDialog.dismissDialog();
						ToolsUtil.makeToast(context, "删除失败");
					}
					if (context instanceof CollectionManagerActivity) {
						((CollectionManagerActivity) context).deleteFail();
					}
					return;
				}
				if ("SUCCESS".equals(code)) {
					if (showToast) {
						deleteDialog.dismissDialog();
						ToolsUtil.makeToast(context, "删除成功");
					}
					if (context instanceof CollectionManagerActivity) {
						((CollectionManagerActivity) context).deleteItem(menu);
						((CollectionManagerActivity) context).deleteSuccess();
					}
				} else {
					if (showToast) {
						deleteDialog.dismissDialog();
						ToolsUtil.makeToast(context, "删除失败");
					}
					if (context instanceof CollectionManagerActivity) {
						((CollectionManagerActivity) context).deleteFail();
					}
				}
			}
			
			@Override
			public void onFailure(String t, int errorNo, String strMsg) {
				LogUtil.error("deleteCollection onFailure="+strMsg+" ("+errorNo+")");
				if (showToast) {
					deleteDialog.dismissDialog();
					// An errorNo of 0 gets a different toast from other error numbers.
					if (errorNo == 0) {
						ToolsUtil.makeToast(context, "网络好像不太给力哦");
					} else {
						ToolsUtil.makeToast(context, "删除失败");
					}
				}
				if (context instanceof CollectionManagerActivity) {
					((CollectionManagerActivity) context).deleteFail();
				}
			}
		});
	}

	class ViewHolder {
		private ImageView coverImg;
		private ImageView multiChoiceCheckBox;
		private TextView title;
		private TextView author;
		private TextView count;
	}

	public int getCheckedNum() {
		return checkedNum;
	}
	
	public boolean[] getIsCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean[] isCheck) {
		this.isCheck = isCheck;
	}

	/**
	 * Stored and read only through these accessors; nothing in this class changes checkedNum
	 * otherwise.
	 */
	public void setCheckedNum(int checkedNum) {
		this.checkedNum = checkedNum;
	}
	
	public void setExitMode(boolean exitMode) {
		this.exitMode = exitMode;
	}

	/**
	 * Lets the next round of binds start the slide animation again.
	 */
	public void setAnimationLoadCompletedFalse() {
		this.isAnimationLoadCompleted = false;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds isCheck at the current list size, so positions stay in range after the list
		// grows or shrinks. It also clears the host's select-all and selection state, then
		// consumes the flag.
		if ((context instanceof CollectionManagerActivity
				|| context instanceof PlayingHistoryActivity)
				&& createIsCheck) {
			
			isCheck = new boolean[list.size()];
			for (int i=0; i<list.size(); i++) {
				isCheck[i] = false;
			}
			
			if (context instanceof CollectionManagerActivity) {
				((CollectionManagerActivity) context).selectNothing(true);
				((CollectionManagerActivity) context).setSelectAllChecked(false);
			} else if (context instanceof PlayingHistoryActivity) {
				((PlayingHistoryActivity) context).selectNothing(true);
				((PlayingHistoryActivity) context).setSelectAllChecked(false);
			}
			
			createIsCheck = false;
		}
		
		// Runs whether or not isCheck was rebuilt, so ordinary refreshes keep their selections.
		super.notifyDataSetChanged();
	}

	public void setCreateIsCheck(boolean createIsCheck) {
		this.createIsCheck = createIsCheck;
	}
}
