/*
 * Holds one listing entry's id, name and raw type string, and turns the string into a TYPE on
 * every getType() call.
 */
package com.midavel.android.disk_uploading;

public class Cell {

    private final String id;
    private final String name;
    private final String type;

    public Cell(String iD, String name, String type) {
        this.id = iD;
        this.name = name;
        this.type = type;
    }

    public enum TYPE
    {
        GROUP, FILE, FOLDER
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public TYPE getType() {
        return detectCellType(type);
    }

    /**
     * The match ignores case; null or any unrecognised string falls back to FOLDER, so such
     * entries can be opened like folders.
     */
    private TYPE detectCellType(String type) {
        if (type != null) {
            if (type.equalsIgnoreCase("group")) {
                return TYPE.GROUP;
            } else if (type.equalsIgnoreCase("file")) {
                return TYPE.FILE;
            }
        }

        return TYPE.FOLDER;
    }
}
