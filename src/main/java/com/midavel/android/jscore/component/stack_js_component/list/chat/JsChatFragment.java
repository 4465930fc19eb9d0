package com.midavel.android.jscore.component.stack_js_component.list.chat;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.midavel.android.R;
import com.midavel.android.jscore.component.stack_js_component.list.JSListFragment;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.WelcomeScreenParams;
import com.midavel.android.jscore.component.stack_js_component.list.welcome_screen.WelcomeScreenView;
import com.midavel.tools.graphics.DrawableUtils;

import rx.Observable;

public class JsChatFragment extends JSListFragment<JsChatListItem>
{
    private WelcomeScreenView welcomeScreen;

    @Override
    public void initialize(@NonNull View rootView, Bundle savedInstanceState)
    {
        super.initialize(rootView, savedInstanceState);
        welcomeScreen = (WelcomeScreenView) rootView.findViewById(R.id.wellcome_screen);
    }

    public void showWelcomeScreen(WelcomeScreenParams params)
    {
        getActivity().runOnUiThread(() -> {
            welcomeScreen.setUpperText(params.upperText);
            welcomeScreen.setLowerText(params.lowerText);
            welcomeScreen.setButtonText(params.startChatButton.text);
            welcomeScreen.setIconImage(DrawableUtils.getDrawableByName(getContext(), params.iconName));
            welcomeScreen.setButtonCallback(params.startChatButton.params);
            welcomeScreen.setVisibility(View.VISIBLE);
        });
    }

    public void hideWelcomeScreen()
    {
        getActivity().runOnUiThread(() -> welcomeScreen.setVisibility(View.GONE));
    }

    public Observable<Object> observableWelcomeScreen()
    {
        return welcomeScreen.onClickViewObservable();
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.js_chat_list_fragment;
    }

    @Override
    protected JsChatListAdapter createListAdapter(Activity activity)
    {
        return new JsChatListAdapter(activity);
    }

    @Override
    public JsChatListAdapter getListAdapter()
    {
        return (JsChatListAdapter) super.getListAdapter();
    }
}
