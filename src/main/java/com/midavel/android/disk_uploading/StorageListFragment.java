package com.midavel.android.disk_uploading;

import android.os.Bundle;

import java.util.List;

/**
 * Root of the folder selection: the storages the user may upload to (own disk and group disks).
 * A storage opens the FoldersListFragment of its root folder.
 */
public class StorageListFragment extends CellsListFragment {

    @Override
    String getUrlAppendix() {
        return "getStorageList";
    }

    @Override
    void checkBeforeRequest() {
        // The storage list needs no arguments, so it is always requested.
        performRequest();
    }

    /**
     * Without any storage there is nowhere to upload, so the selection closes as canceled.
     */
    @Override
    void processEmptyList() {
        cancelSelectionAndClose();
    }

    @Override
    List<Cell> generateDataListFromResponse(String resultString) {
        return FoldersListFragment.parseCells(resultString);
    }

    @Override
    Bundle createArguments(Cell cell) {
        final Bundle arguments = new Bundle();
        arguments.putString(FoldersListFragment.ARGUMENT_STORAGE_ID, cell.getId());
        // An empty folder id opens the storage's root, and the request then carries no folderId.
        arguments.putString(FoldersListFragment.ARGUMENT_FOLDER_ID, "");
        return arguments;
    }
}
