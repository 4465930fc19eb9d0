/*
 * Base for fragments that list disk entries fetched from a server. Credentials are read from the
 * hosting FolderSelectionActivity in onCreateView(). onViewCreated() prepares the RecyclerView and
 * progress overlay, then either closes or hands over to checkBeforeRequest(). performRequest()
 * fetches the subclass's URL with basic auth, lets the subclass parse the body into Cells and
 * fills the list on the UI thread. Failures end the activity as cancelled. Tapping a non-file cell
 * pushes a FoldersListFragment built from subclass arguments onto the back stack.
 */
package com.midavel.android.disk_uploading;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midavel.android.R;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class CellsListFragment extends Fragment
        implements View.OnClickListener, FoldersAdapter.OnFolderClickListener {

    /**
     * The subclass appendix is concatenated directly after "action="; nothing is inserted after
     * server, so the server value must already end with "/".
     */
    private static final String MAIN_LIST_PATH = "mobile/ajax.php?mobile_action=disk_uf_view&action=";

    protected String server;
    protected String login;
    protected String password;

    protected RecyclerView listView;
    protected FragmentActivity fragmentActivity;
    protected FrameLayout progressBarView;
    protected RecyclerView.Adapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    @Override
    public void onAttach(Context context) {
        // Casting assumes the host is a FragmentActivity; any other host throws
        // ClassCastException.
        fragmentActivity = (FragmentActivity) context;
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host must be a FolderSelectionActivity, and its getters must not return null, since
        // isEmpty() is called on each value.
        FolderSelectionActivity activity = (FolderSelectionActivity) fragmentActivity;

        server = activity.getServer();
        login = activity.getLogin();
        password = activity.getPassword();

        return inflater.inflate(R.layout.folder_list_fragment, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        listView = (RecyclerView) view.findViewById(R.id.fragment_list);
        listView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(fragmentActivity);
        listView.setLayoutManager(layoutManager);

        FoldersAdapter.DividerItemDecoration dividerItemDecoration =
                new FoldersAdapter.DividerItemDecoration(fragmentActivity);
        listView.addItemDecoration(dividerItemDecoration);

        progressBarView = (FrameLayout) view.findViewById(R.id.sharing_progressbar);
        // The overlay stays visible until the response handler hides it.
        progressBarView.setVisibility(View.VISIBLE);

        // Any empty credential ends the activity with RESULT_CANCELED before any request is made.
        if (server.isEmpty() || login.isEmpty() || password.isEmpty()) {
            cancelSelectionAndClose();
        } else {
            checkBeforeRequest();
        }

        TextView buttonCancel = (TextView) view.findViewById(R.id.folder_button_cancel);
        if (buttonCancel != null) {
            buttonCancel.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.folder_button_cancel:
                cancelSelectionAndClose();
                break;
        }
    }

    @Override
    public void onItemClick(Cell cell) {
        // Both FOLDER and GROUP cells drill down; only FILE cells are ignored.
        if (!cell.getType().equals(Cell.TYPE.FILE) && fragmentActivity != null) {
            FoldersListFragment fragment = new FoldersListFragment();
            fragment.setArguments(createArguments(cell));
            // The fragment is added rather than replaced, so the current list stays underneath and
            // Back returns to it.
            fragmentActivity.getSupportFragmentManager().beginTransaction().add(R.id.fragment, fragment)
                    .addToBackStack(null).commit();
        }
    }

    protected String createDestinationUrl() {
        return server + MAIN_LIST_PATH + getUrlAppendix();
    }

    protected void cancelSelectionAndClose() {
        // This is also reached from the OkHttp callback thread on network or HTTP failure.
        fragmentActivity.setResult(Activity.RESULT_CANCELED);
        fragmentActivity.finish();
    }

    protected void performRequest() {
        // A new client is built for each request from the shared builder, with basic auth
        // attached.
        new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder())
                .basicAuthorization(login, password)
                .build()
                .newCall(new Request.Builder().url(createDestinationUrl()).build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        cancelSelectionAndClose();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {

                        final ResponseBody body = response.body();

                        if (response.isSuccessful() && body != null) {

                            // getActivity() is null if the fragment was detached during the
                            // request; the list and overlay are then left untouched.
                            final Activity activity = getActivity();

                            // Reading and parsing run on OkHttp's background thread; only
                            // setAdapter and the overlay change are posted to the UI thread.
                            final List<Cell> dataList =
                                    generateDataListFromResponse(body.source().readUtf8());

                            if (!dataList.isEmpty()) {
                                if (activity != null) {
                                    adapter = new FoldersAdapter(activity, dataList, CellsListFragment.this);
                                    activity.runOnUiThread(() -> listView.setAdapter(adapter));
                                }
                            } else {
                                // processEmptyList() is called on the callback thread, not the UI
                                // thread.
                                processEmptyList();
                            }

                            if (activity != null) {
                                activity.runOnUiThread(() -> {
                                    progressBarView.setVisibility(View.GONE);
                                });
                            }
                        } else {
                            // A non-successful status or a missing body closes the activity as
                            // cancelled.
                            cancelSelectionAndClose();
                        }
                    }
                });
    }

    /**
     * The text appended after "action=" in the request URL.
     */
    abstract String getUrlAppendix();

    /**
     * Called from onViewCreated() once all credentials are non-empty; the subclass decides whether
     * and when to call performRequest().
     */
    abstract void checkBeforeRequest();

    abstract void processEmptyList();

    /**
     * Receives the whole response body as a UTF-8 string, on the OkHttp callback thread.
     */
    abstract List<Cell> generateDataListFromResponse(String resultString);

    /**
     * Builds the arguments for the child FoldersListFragment opened for the tapped cell.
     */
    abstract Bundle createArguments(Cell cell);

}
