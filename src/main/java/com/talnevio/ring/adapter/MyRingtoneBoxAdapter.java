/*
 * Adapter that fills a list of ringtone items and switches between two modes, depending on the
 * hosting activity's isMultiChoice(). In single mode a tapped row is highlighted, its position is
 * remembered and the activity's set-ringtone button is enabled. In multi-choice mode each row
 * shows a checkbox backed by the isCheck array and the checkedNum count, and select-all and
 * select-nothing state is reported back to the activity. The exitMode and isAnimationLoadCompleted
 * flags are shared across rows so the checkbox slide animation is timed across all visible rows.
 * The context must be a MyRingtoneBoxActivity, because it is cast to that type throughout.
 */
package com.talnevio.ring.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.activity.MyRingtoneBoxActivity;
import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.model.ChinaMobileMusic;
import com.talnevio.ring.model.ChinaTelecomMusic;
import com.talnevio.ring.util.LogUtil;
import com.talnevio.ring.util.PhoneUtil;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ringtwo.R;

import java.util.List;

public class MyRingtoneBoxAdapter extends BaseAdapter{
    /**
     * Placeholder text used when an item's title is null or empty; SINGLER plays the same role for
     * the singer or author field.
     */
    private static final String TITLE = "未知歌曲";
    private static final String SINGLER = "佚名";

    private List<Object> list;
    private Context context;
    private LayoutInflater inflater;
    private Animation checkboxTranslateIn;
    /**
     * Holder of the row currently highlighted in single mode, so its background can be reset when
     * another row is tapped.
     */
    private ViewHolder lastSelectedHolder;
    /**
     * Checked state per list position; it has the list's length when built and keeps it until
     * notifyDataSetChanged rebuilds it.
     */
    private boolean[] isCheck;
    // 已勾选数量
    private int checkedNum = 0;
    
    /**
     * Result of judgeMobileTelecom on the current user's mobile number; getView only fills row
     * text for values 0 and 2.
     */
    private int userType;
    /**
     * 初始状态是不退出勾选状态的
     */
    private boolean exitMode;
    /**
     * 多选框的进出动画是否已播放完毕
     */
    private boolean isAnimationLoadCompleted = false;
    
    /**
     * Position highlighted in single mode, or -1 when no row is selected.
     */
    private int selectedPosition = -1;
    /**
     * One-shot flag: when true, the next notifyDataSetChanged resets every check and clears the
     * activity's selection state.
     */
    private boolean createIsCheck = false;
    
    public MyRingtoneBoxAdapter(Context context, List<Object> list) {
    	this.list = list;
        this.context = context;
        exitMode = false;
        // Whatever judgeMobileTelecom returns here decides which model class each list item is
        // cast to in getView.
        userType = ToolsUtil.judgeMobileTelecom(UserConstants.getUserInfo().getMobile());
        inflater = LayoutInflater.from(context);
        checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
        // Callers that change the list size must set createIsCheck before refreshing, or positions
        // can fall outside this array.
        isCheck = new boolean[list.size()];
        for(int i = 0; i < list.size(); i++) {
        	isCheck[i] = false;
        }
        checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
        // Once the slide-in finishes, later bindings skip the animation and show the checkbox
        // directly.
        checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {
        	@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isAnimationLoadCompleted = true;
			}
		});
    }
    
    
    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	final Object object = list.get(position);
    	final int pos = position;
    	final ViewHolder holder;
    	// The layout tweaks below run only at inflation; recycled views keep them.
    	if(convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_music, parent, false);
            // Hides the row's image area and moves the divider and content margins to fill the
            // space it leaves.
            convertView.findViewById(R.id.musicImgParent).setVisibility(View.GONE);
            View dv = (View)convertView.findViewById(R.id.musicDividerChild);
            LinearLayout.LayoutParams dvLp = (LinearLayout.LayoutParams)dv.getLayoutParams();
            dvLp.leftMargin = 0;
            dv.setLayoutParams(dvLp);
            LinearLayout ml = (LinearLayout)convertView.findViewById(R.id.musicContentParent);
            RelativeLayout.LayoutParams mlLp = (RelativeLayout.LayoutParams)ml.getLayoutParams();
            // dip2px turns 20dp into pixels for the device's density.
            mlLp.leftMargin = PhoneUtil.dip2px(context, 20.0F);
            ml.setLayoutParams(mlLp);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.playerBtn = (RelativeLayout) convertView.findViewById(R.id.playerBtn);
            //绑定多选框的图标，用于勾选时显示和取消勾选时不显示，以及勾选状态的显示和不勾选状态的显示
            holder.multiChoiceCheckBox = (ImageView) convertView.findViewById(R.id.multiChoiceCheckBox);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
    	//歌名和歌手名显示
        switch (userType) {
			// Type 0 reads the tone name and singer name, and type 2 reads the ring name and
			// author. For any other value the row keeps whatever text a recycled view already had.
			case 0:
				holder.title.setText(ToolsUtil.isStringNullOrEmpty(((ChinaMobileMusic)object).getToneName()) ? TITLE : ((ChinaMobileMusic)object).getToneName());
				holder.name.setText(ToolsUtil.isStringNullOrEmpty(((ChinaMobileMusic)object).getSingerName()) ? SINGLER : ((ChinaMobileMusic)object).getSingerName());
				break;
			case 2:
				holder.title.setText(ToolsUtil.isStringNullOrEmpty(((ChinaTelecomMusic)object).getRingName()) ? TITLE : ((ChinaTelecomMusic)object).getRingName());
				holder.name.setText(ToolsUtil.isStringNullOrEmpty(((ChinaTelecomMusic)object).getAuthor()) ? SINGLER : ((ChinaTelecomMusic)object).getAuthor());
				break;
			default:
				break;
		}
		//通过MyRingtoneBoxActivity中的isMultiChoice()方法，获悉当前是否处于多选框多选状态,以决定是否显示多选框
        if(!((MyRingtoneBoxActivity)context).isMultiChoice()) {
    		//退出多选框的多选状态
			if(exitMode) {
				// A fresh Animation is built per row so each listener hides its own row's checkbox
				// when the slide-out ends.
				Animation checkboxTranslateOut = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_out);
				checkboxTranslateOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						holder.multiChoiceCheckBox.clearAnimation();
						holder.multiChoiceCheckBox.setVisibility(View.GONE);
						isAnimationLoadCompleted = true;
						exitMode = false;
					}
				});
				// The slide-out starts only when the flag was reset to false, for example via
				// setAnimationLoadCompletedFalse. Otherwise the checkbox keeps its current
				// visibility.
				if(!isAnimationLoadCompleted)
					holder.multiChoiceCheckBox.startAnimation(checkboxTranslateOut);
			} else {
				holder.multiChoiceCheckBox.setVisibility(View.GONE);
			}
            //显示多选框的多选状态
        } else {
	    	// Its end listener sets exitMode to true, so leaving multi-choice later takes the
	    	// slide-out branch.
	    	Animation checkboxTranslateIn = AnimationUtils.loadAnimation(context, R.anim.multichoice_translate_in);
	    	checkboxTranslateIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
					isAnimationLoadCompleted = true;
					exitMode =true;
				}
			});
	    	// The icon is set on every bind because a recycled view may still show another
	    	// position's check state.
	    	if(isCheck[position]) {
				holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
			} else {
				holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
			}
	    	if(!isAnimationLoadCompleted) {
				holder.multiChoiceCheckBox.startAnimation(checkboxTranslateIn);
			} else {
				//动画已播放完毕时直接显示多选框
				holder.multiChoiceCheckBox.setVisibility(View.VISIBLE);
			}
        }
        //每一项的点击事件
        holder.playerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //用于多选操作过程的执行
            	if(((MyRingtoneBoxActivity)context).isMultiChoice()) {
            		//如果isCheck[pos]对应的那条记录已经被选中，即勾选，那么将其设为false，执行取消的操作。
            		//在勾选的基础上取消勾选，选中的项目数自然就减一
            		if(isCheck[pos]) {
            			// Untick path, for example with 3 items and all checked: checkedNum goes
            			// from 3 to 2, select-all is cleared, and select-nothing is reported only
            			// once the count reaches 0.
            			LogUtil.info("取消勾选");
            			holder.multiChoiceCheckBox.setImageResource(R.drawable.select_false_1);
            			isCheck[pos] = false;
            			checkedNum--;
            			if(checkedNum != isCheck.length) {
            				((MyRingtoneBoxActivity)context).setSelectAllChecked(false);
                			if(checkedNum == 0) {
                				((MyRingtoneBoxActivity)context).selectNothing(true);
                			}
            			}
            		} else {
            			// Tick path, for example with 3 items and 2 checked: checkedNum becomes 3,
            			// which equals isCheck.length, so the activity's select-all is turned on.
            			LogUtil.info("勾选");
            			holder.multiChoiceCheckBox.setImageResource(R.drawable.select_true_1);
            			isCheck[pos] = true;
            			//勾选时选中的项目数就加一
            			checkedNum++;
            			//选中数目大于0可执行删除操作
            			if(checkedNum > 0) {
            				((MyRingtoneBoxActivity)context).selectNothing(false);
            				//选中数目和歌曲总数量相等时为全选操作
            				if(checkedNum == isCheck.length) {
            					((MyRingtoneBoxActivity)context).setSelectAllChecked(true);
            				}
            			}
            		}
            	} else {
            		// Resets the previous row's background so only one row is highlighted at a
            		// time.
            		if(lastSelectedHolder != null) {
            			lastSelectedHolder.playerBtn.setBackgroundResource(R.drawable.list_item_press_2);
            		}
	                //修改背景颜色示意被选中
            		holder.playerBtn.setBackgroundColor(Color.parseColor("#E5E5E5"));
            		// Remembers the position so the highlight survives view recycling in getView.
            		selectedPosition = pos;
            		lastSelectedHolder = holder;
            		((MyRingtoneBoxActivity)context).getSetRingtone().setBackgroundResource(R.drawable.button_press_2);
            		((MyRingtoneBoxActivity)context).getSetRingtone().setEnabled(true);
            	}
            }
        });
        // In multi-choice mode every row gets a flat background, dropping any single-mode
        // highlight.
        if(((MyRingtoneBoxActivity)context).isMultiChoice()) {
        	holder.playerBtn.setBackgroundColor(Color.parseColor("#FCFCFC"));
        } else {
        	// A recycled view that now shows a different position loses the highlight. The
        	// selected position re-points lastSelectedHolder to the holder now bound to it.
        	if(selectedPosition != position) {
        		holder.playerBtn.setBackgroundResource(R.drawable.list_item_press_2);
        	} else {
        		lastSelectedHolder = holder;
        		holder.playerBtn.setBackgroundColor(Color.parseColor("#E5E5E5"));
        	}
        }
        return convertView;
    }

    /**
     * Returns the live array itself, so an activity changing its entries changes what rows show on
     * the next bind.
     */
    public boolean[] getIsCheck() {
        return isCheck;
    }
    
    public void setIsCheck(boolean[] isCheck) {
        this.isCheck = isCheck;
    }
    
    /**
     * Callers doing bulk select or clear must keep this count in line with the true entries in
     * isCheck, because tap handling compares it with isCheck.length.
     */
    public void setCheckedNum(int checkedNum) {
        this.checkedNum = checkedNum;
    }
    
    public int getCheckedNum() {
        return checkedNum;
    }

	/**
	 * Setting this to true before a refresh makes rows leaving multi-choice take the slide-out
	 * path rather than hiding at once.
	 */
	public void setExitMode(boolean exitMode) {
		this.exitMode = exitMode;
	}
	/**
	 * 重置动画状态，使多选框再次播放动画
	 */
	public void setAnimationLoadCompletedFalse() {
		// Lets the next binding pass start the slide-in or slide-out again.
		this.isAnimationLoadCompleted = false;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds the checks at the current list size before the list redraws, so rows bind
		// against an array that fits the new data.
		if(createIsCheck) {
			isCheck = new boolean[list.size()];
			for(int i = 0; i < list.size(); i++) {
				isCheck[i] = false;
			}
			((MyRingtoneBoxActivity)context).selectNothing(true);
			((MyRingtoneBoxActivity)context).setSelectAllChecked(false);
			createIsCheck = false;
		}
		super.notifyDataSetChanged();
	}
	
	/**
	 * Set to true just before notifyDataSetChanged when the list contents or size changed.
	 */
	public void setCreateIsCheck(boolean createIsCheck) {
		this.createIsCheck = createIsCheck;
	}
	
	/**
	 * Pass -1 to clear the single-mode highlight before a refresh.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}
	public int getSelectedPosition() {
		return selectedPosition;
	}


	//持有类
    class ViewHolder {
        /**
         * Each holder caches one row's views, so findViewById runs only when the row is inflated.
         */
        private TextView title;
        private TextView name;
        private RelativeLayout playerBtn;
        private ImageView multiChoiceCheckBox;
    }
}
