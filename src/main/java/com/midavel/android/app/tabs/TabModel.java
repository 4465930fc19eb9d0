/*
 * Groups a tab's icon name, badge code, preload flag and sort value with a page and a component,
 * both created empty.
 */
package com.midavel.android.app.tabs;

import com.midavel.android.jscore.component.ComponentModel;

public class TabModel {
    public String imageName = "";
    public String badgeCode = "";
    public boolean preload;
    public int sort;

    public PageModel page = new PageModel();
    public ComponentModel component = new ComponentModel();
}
