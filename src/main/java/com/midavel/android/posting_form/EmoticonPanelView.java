/*
 * A linear layout that holds the emoticon RecyclerView. It finds the RecyclerView once inflation
 * finishes and then lets callers attach or detach an adapter.
 */
package com.midavel.android.posting_form;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.midavel.android.R;

public class EmoticonPanelView extends LinearLayout {
    /**
     * This is null until onFinishInflate; setAdapter checks for that, but clear does not.
     */
    private RecyclerView recyclerView;


    public EmoticonPanelView(Context context) {
        super(context);
    }

    public EmoticonPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmoticonPanelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public EmoticonPanelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    protected void clear() {
       // Detaching the adapter drops the panel's reference to the emoticon list and its click
       // callback.
       recyclerView.setAdapter(null);
    }

    public boolean setAdapter(RecyclerView.Adapter adapter) {
        // A false result means nothing was attached, either because the panel is not yet inflated
        // or because no adapter was given.
        if(recyclerView == null || adapter == null) {
            return false;
        }

        recyclerView.setAdapter(adapter);
        return true;
    }
}
