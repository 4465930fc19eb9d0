package com.midavel.android.disk_uploading;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.midavel.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Folders and files of one folder of a storage (its root when the folder id is empty). The
 * folder shown can be chosen: the activity then finishes with RESULT_OK and the storage and folder
 * ids as extras under the argument keys.
 */
public class FoldersListFragment extends CellsListFragment {

    public static final String ARGUMENT_STORAGE_ID = "fragment.arguments.STORAGE_ID";
    public static final String ARGUMENT_FOLDER_ID = "fragment.arguments.FOLDER_ID";

    private String storageId = "";
    private String folderId = "";

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View buttonSelect = view.findViewById(R.id.folder_button_select);
        buttonSelect.setVisibility(View.VISIBLE);
        buttonSelect.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.folder_button_select) {
            // The chosen storage and folder go back under the same keys the fragment takes as
            // arguments. An empty folder id means the root.
            fragmentActivity.setResult(Activity.RESULT_OK, new Intent()
                    .putExtra(ARGUMENT_STORAGE_ID, storageId)
                    .putExtra(ARGUMENT_FOLDER_ID, folderId));
            fragmentActivity.finish();
        } else {
            super.onClick(v);
        }
    }

    @Override
    String getUrlAppendix() {
        // For a storage id "12", gives "getFolderList&storageId=12", and with a folder id "7",
        // "getFolderList&storageId=12&folderId=7". The ids are appended as they are, without URL
        // encoding.
        return "getFolderList&storageId=" + storageId
                + (!folderId.isEmpty() ? "&folderId=" + folderId : "");
    }

    /**
     * A folder list is only asked for with a storage id.
     */
    @Override
    void checkBeforeRequest() {
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments both ids stay empty, so the selection closes as canceled.
            storageId = args.getString(ARGUMENT_STORAGE_ID, "");
            folderId = args.getString(ARGUMENT_FOLDER_ID, "");
        }

        if (storageId.isEmpty()) {
            cancelSelectionAndClose();
        } else {
            performRequest();
        }
    }

    /**
     * An empty folder can still be chosen, so the list just stays empty.
     */
    @Override
    void processEmptyList() {
    }

    @Override
    List<Cell> generateDataListFromResponse(String resultString) {
        return parseCells(resultString);
    }

    @Override
    Bundle createArguments(Cell cell) {
        final Bundle arguments = new Bundle();
        arguments.putString(ARGUMENT_STORAGE_ID, storageId);
        // Opening a cell stays in the same storage and goes into the cell's folder.
        arguments.putString(ARGUMENT_FOLDER_ID, cell.getId());
        return arguments;
    }

    /**
     * The listing is {"status":"success","data":[{"id":..,"name":..,"type":"group|folder|file"}]};
     * any other answer gives an empty list.
     */
    static List<Cell> parseCells(String resultString) {
        final List<Cell> cells = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(resultString);
            // The status is compared ignoring case. Any other status gives an empty list.
            if ("success".equalsIgnoreCase(json.optString("status"))) {
                JSONArray data = json.optJSONArray("data");
                // A missing or non-array "data" gives an empty list.
                for (int i = 0; data != null && i < data.length(); i++) {
                    // An entry that is not an object throws, and the cells parsed before it are
                    // kept.
                    JSONObject cell = data.getJSONObject(i);
                    // Missing fields become empty strings.
                    cells.add(new Cell(cell.optString("id"), cell.optString("name"), cell.optString("type")));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return cells;
    }
}
