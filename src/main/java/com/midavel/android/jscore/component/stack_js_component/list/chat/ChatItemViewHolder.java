package com.midavel.android.jscore.component.stack_js_component.list.chat;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.ItemViewHolder;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemImageModel;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemStyleModel;
import com.midavel.android.jscore.component.stack_js_component.list.ListSection;
import com.midavel.tools.Utils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.misc.Colors;
import com.midavel.tools.view.CompoundDrawableStyle;
import com.midavel.tools.view.ResizeableDrawablesTextView;
import com.wang.avi.AVLoadingIndicatorView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class ChatItemViewHolder extends ItemViewHolder<JsChatListItem>
{
    private ResizeableDrawablesTextView timeStampView;
    private AVLoadingIndicatorView typingIndicatorView;

    ChatItemViewHolder(View itemView)
    {
        super(itemView);
        timeStampView = (ResizeableDrawablesTextView) itemView.findViewById(R.id.timestamp);
        typingIndicatorView = (AVLoadingIndicatorView) itemView.findViewById(R.id.typing_indicator);
    }

    @Override
    public void bind(final JsChatListItem listItem, ListSection section, int position)
    {
        super.bind(listItem, section, position);
        final Context context = itemView.getContext();

        int messageCount = listItem.messageCount;

        if (messageCount > 0)
        {
            counterView.setText(String.valueOf(messageCount >= 99 ? 99 : messageCount));
            ListItemStyleModel counterStyle = (listItem.styles.get("counter") != null ? listItem.styles.get("counter") : new ListItemStyleModel());
            counterView.setDefaultBackgroundColor(Color.parseColor("#17b0e1"));
            counterView.applyStyle(null, counterStyle.color, counterStyle.backgroundColor);
            counterView.setVisibility(View.VISIBLE);
        }
        else
        {
            counterView.setVisibility(View.INVISIBLE);
        }

        final ListItemStyleModel dateStyle = (listItem.styles.get("date") != null ? listItem.styles.get("date") : new ListItemStyleModel());

        final ListItemImageModel leftImage = dateStyle.image;
        final ListItemImageModel rightImage = dateStyle.additionalImage;

        com.midavel.android.Utils.resolveDrawable(context, leftImage, drawable -> com.midavel.android.Utils.resolveDrawable(context, rightImage, imageAt -> {

            CompoundDrawableStyle leftStyle = new CompoundDrawableStyle(drawable, leftImage.sizeMultiplier, Utils.yesOrTrue(leftImage.useTemplateRender));
            CompoundDrawableStyle rightStyle = new CompoundDrawableStyle(imageAt, rightImage.sizeMultiplier, Utils.yesOrTrue(rightImage.useTemplateRender));

            timeStampView.applyStyle(new HashMap<String, CompoundDrawableStyle>() {{
                put("left_drawable", leftStyle);
                put("right_drawable", rightStyle);
            }}, dateStyle.color, dateStyle.backgroundColor);

        }));

        timeStampView.setText(convertTimeStamp(listItem));
    }

    @Override
    protected void manageSubtitle(Context context, String text, ListItemStyleModel styleModel)
    {
        boolean subtitleHasAnimation = TextUtils.equals(styleModel.animation.type, "bubbles");

        if (subtitleHasAnimation)
        {
            int textColor = Colors.intColor(styleModel.color, Color.BLACK);
            int indicatorColor = Colors.intColor(styleModel.animation.color, textColor);
            typingIndicatorView.setIndicatorColor(indicatorColor);
        }
        else {
            super.manageSubtitle(context, text, styleModel);
        }

        switchSubtitleMode(subtitleHasAnimation);
    }

    protected void switchSubtitleMode(boolean subtitleHasAnimation)
    {
        typingIndicatorView.setVisibility(subtitleHasAnimation ? View.VISIBLE : View.GONE);
        subtitleView.setVisibility(subtitleHasAnimation ? View.GONE : View.VISIBLE);
    }

    // Today: time only; within the last week of the same year: weekday; otherwise: full date
    private String convertTimeStamp(JsChatListItem currentItem)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        Calendar todayCalendar = Calendar.getInstance();
        Calendar itemCalendar = makeCalendar(currentItem);

        if (todayCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR)
                && todayCalendar.get(Calendar.DAY_OF_YEAR) == itemCalendar.get(Calendar.DAY_OF_YEAR))
        {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        }

        else if (todayCalendar.get(Calendar.YEAR) == itemCalendar.get(Calendar.YEAR)
                && (todayCalendar.get(Calendar.DAY_OF_YEAR) - 7) <= itemCalendar.get(Calendar.DAY_OF_YEAR))
        {
            dateFormat = new SimpleDateFormat("EEE", Locale.getDefault());
        }

        return dateFormat.format(itemCalendar.getTime());
    }

    private Calendar makeCalendar(JsChatListItem realItem)
    {
        Calendar ret = Calendar.getInstance();

        try
        {
            String dateStringTimeStamp = realItem.date;
            long dateTimeStamp = dateStringTimeStamp.isEmpty() ? realItem.params.get("date").toLong() : Long.valueOf(dateStringTimeStamp);
            ret.setTimeInMillis(dateTimeStamp * 1000L);
        }
        catch (ClassCastException | NumberFormatException e)
        {
            e.printStackTrace();
        }
        catch (IndexOutOfBoundsException e)
        {
            FabricUtils.logException(e);
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    protected boolean withAbbreviation(JsChatListItem listItem)
    {
        return true;
    }
}
