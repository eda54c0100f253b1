/*
 * Shows feedback messages as a chat-style list. Each row layout holds both a customer-service
 * block and a user block, and getView shows one and hides the other. The choice depends on whether
 * the item's type equals the name of FeedbackTypeEnum.manager. Service rows use a bundled avatar
 * and a fixed name. User rows take the avatar, nickname and mobile from
 * UserConstants.getUserInfo() rather than from the item, so every user row shows the signed-in
 * user. An empty time or content falls back to fixed placeholder text.
 */
package com.talnevio.ring.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnevio.ring.config.UserConstants;
import com.talnevio.ring.enums.FeedbackTypeEnum;
import com.talnevio.ring.model.Feedback;
import com.talnevio.ring.util.ImageManager;
import com.talnevio.ring.util.ImageUtilForNative;
import com.talnevio.ring.util.ToolsUtil;
import com.talnevio.ring.widget.CircleImageView;
import com.talnevio.ringtwo.R;

import java.util.List;

public class FeedbackAdapter extends BaseAdapter {

    private List<Feedback> list;
    private LayoutInflater inflater;
    /**
     * Loads bundled drawables; used for the service avatar.
     */
    private ImageUtilForNative imageUtilForNative;
    /**
     * Loads avatars from a URL, with placeholder drawables.
     */
    private ImageManager manager;

    public FeedbackAdapter(Context context, List<Feedback> list) {
        super();
        this.list = list;
        inflater = LayoutInflater.from(context);
        imageUtilForNative = ImageUtilForNative.from(context);
        manager = ImageManager.from(context, false);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Feedback getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        final Feedback model = list.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_feedback, parent, false);

            holder.userParent = (RelativeLayout) convertView.findViewById(R.id.userParent);
            holder.csParent = (RelativeLayout) convertView.findViewById(R.id.csParent);

            holder.userImg = (CircleImageView) convertView.findViewById(R.id.userImg);
            holder.csImg = (CircleImageView) convertView.findViewById(R.id.csImg);

            holder.username = (TextView) convertView.findViewById(R.id.username);
            holder.csName = (TextView) convertView.findViewById(R.id.csName);

            holder.userTime = (TextView) convertView.findViewById(R.id.userTime);
            holder.csTime = (TextView) convertView.findViewById(R.id.csTime);

            holder.userContent = (TextView) convertView.findViewById(R.id.userContent);
            holder.csContent = (TextView) convertView.findViewById(R.id.csContent);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The comparison is exact and case-sensitive against the constant's name. Any other type,
        // null included, is drawn as a user message.
        if (FeedbackTypeEnum.manager.name().equals(model.getType())) {
            // Both visibilities are set on every bind, because a recycled row may have shown the
            // other side.
            holder.userParent.setVisibility(View.GONE);
            holder.csParent.setVisibility(View.VISIBLE);

            imageUtilForNative.displayFromResource(holder.csImg, R.drawable.manager_head);
            holder.csName.setText("客服");
            holder.csTime.setText(ToolsUtil.isStringNullOrEmpty(model.getCreateTime()) ? "时间获取错误"
                    : model.getCreateTime());
            holder.csContent.setText(ToolsUtil.isStringNullOrEmpty(model.getContent()) ? "内容获取错误"
                    : model.getContent());
        } else {
            holder.csParent.setVisibility(View.GONE);
            holder.userParent.setVisibility(View.VISIBLE);
            // The same default head drawable serves as both the loading image and the failure
            // image.
            manager.displayImage(holder.userImg, UserConstants.getUserInfo().getHeadImg(),
                    R.drawable.default_user_head, R.drawable.default_user_head);
            // With no nickname, the mobile is masked: the first 3 characters are kept, then the
            // characters at 7–10. For example, "12345678901" becomes "123****8901". The mobile
            // must be at least 11 characters long, or substring throws.
            holder.username.setText(ToolsUtil.isStringNullOrEmpty(UserConstants.getUserInfo().getNickname()) ?
                    (UserConstants.getUserInfo().getMobile().substring(0, 3) + "****" + UserConstants.getUserInfo().getMobile().substring(7, 11))
                    : UserConstants.getUserInfo().getNickname());
            holder.userTime.setText(ToolsUtil.isStringNullOrEmpty(model.getCreateTime()) ? "时间获取错误"
                    : model.getCreateTime());
            holder.userContent.setText(ToolsUtil.isStringNullOrEmpty(model.getContent()) ? "内容获取错误"
                    : model.getContent());
        }
        return convertView;
    }


    /**
     * Holds both sides' views so a recycled row can switch sides without another findViewById.
     */
    class ViewHolder {

        private RelativeLayout userParent;
        private RelativeLayout csParent;

        private CircleImageView userImg;
        private CircleImageView csImg;

        private TextView username;
        private TextView csName;

        private TextView userTime;
        private TextView csTime;

        private TextView userContent;
        private TextView csContent;
    }
}
