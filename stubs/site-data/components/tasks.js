// Component "demo.tasks": the portal's tasks as a native list (widget "list", object "list").
// Pages of 20 tasks, the next page when the list is scrolled to its end, the first page again on
// a pull-down; a search over the titles with two scopes; "+" adds a task at the top, "Sort" turns
// the order round; a tap on a task opens its page.
var pageSize = 20;
var sections = [{ id: "new", title: "New" }, { id: "all", title: "Tasks" }];
var tasks = [];
for (var i = 1; i <= 45; i++) {
    tasks.push({
        id: "task" + i,
        title: "Task " + i,
        subtitle: i % 3 == 0 ? "Done" : "Open",
        sectionCode: "all",
        sortValues: { number: i }
    });
}
var shown = 0;
var added = 0;
var descending = false;
var scope = "all";
var searchText = "";

function firstPage() {
    shown = Math.min(pageSize, tasks.length);
    list.setItems(tasks.slice(0, shown), sections);
}

function nextPage() {
    if (shown < tasks.length) {
        var from = shown;
        shown = Math.min(shown + pageSize, tasks.length);
        list.addItems(tasks.slice(from, shown), false);
    }
}

function addTask() {
    added++;
    list.addItems([{ id: "new" + added, title: "New task " + added, subtitle: "Open", sectionCode: "new" }], true);
}

function found() {
    var text = searchText.toLowerCase();
    return tasks.filter(function (task) {
        return task.title.toLowerCase().indexOf(text) >= 0 && (scope == "all" || task.subtitle == "Open");
    });
}

function show() {
    list.setTitle("Tasks (" + tasks.length + ")");
    list.setLeftButtons([{
        name: "Sort",
        callback: function () {
            descending = !descending;
            list.setSort({ number: descending ? "desc" : "asc" });
        }
    }]);
    list.setFloatingButton({ icon: "plus", callback: addTask });
    list.setSearchScopes([{ id: "all", title: "All" }, { id: "open", title: "Open" }]);
    firstPage();
}

list.setListener(function (event, data) {
    if (event == "onItemSelected") {
        PageManager.openPage({ url: "/mobile/tasks/?id=" + data.id, title: data.title });
    } else if (event == "onRefresh") {
        firstPage();
        list.stopRefreshing();
    } else if (event == "onScrollEnd") {
        nextPage();
    } else if (event == "onSearchTextChanged") {
        searchText = data.text;
        list.setSearchResultItems(found(), []);
    } else if (event == "onScopeSelected") {
        scope = data.id;
        list.setSearchResultItems(found(), []);
    }
});

if (isViewLoaded) {
    show();
} else {
    BX.addCustomEvent("onViewLoaded", show);
}
