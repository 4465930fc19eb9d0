/*
 * Shows the operation progress layout with an optional message read from the fragment's arguments
 * under ARGS_MESSAGE.
 */
package com.midavel.android.auth;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.midavel.android.R;

public class OperationProgressFragment extends Fragment
{
    public static final String ARGS_MESSAGE = "message";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.operation_progress, container, false);
        final TextView messageTextView = (TextView) contentView.findViewById(R.id.messageTextView);
        // The arguments must hold a non-null string under ARGS_MESSAGE; otherwise this line or the
        // isEmpty check below throws.
        final String message = getArguments().getString(ARGS_MESSAGE);
        messageTextView.setText(message);
        // An empty message hides the text view, leaving only the progress layout visible.
        messageTextView.setVisibility(message.isEmpty()? View.GONE: View.VISIBLE);
        return contentView;
    }
}
