// Component "demo.menu": the menu (widget "menu", object "menu"): the user, the portal's tools and
// a button row. Each entry opens something through PageManager: a web bundle, another component, a
// widget, a native list or a page.
var userName = typeof __componentParameters != "undefined" ? __componentParameters.userName : "";
var sections = [{ id: "user", title: "" }, { id: "tools", title: "Tools" }, { id: "actions", title: "" }];
var items = [
    { id: "profile", title: userName, subtitle: "My profile", sectionCode: "user", useLetterImage: true },
    { id: "calendar", title: "Calendar", subtitle: "Web component", sectionCode: "tools", messageCount: 2 },
    { id: "tasks", title: "All tasks", subtitle: "Component", sectionCode: "tools" },
    { id: "notes", title: "Notes", subtitle: "Widget", sectionCode: "tools" },
    { id: "colleagues", title: "Colleagues", subtitle: "List", sectionCode: "tools" },
    { id: "news", title: "News", subtitle: "Page", sectionCode: "tools" },
    { id: "reload", title: "Reload the menu", type: "button", sectionCode: "actions" }
];

var actions = {
    profile: function () {
        PageManager.openPage({ url: "/mobile/", title: userName });
    },
    calendar: function () {
        // an opened calendar has no new events
        items[1].messageCount = 0;
        menu.updateItems([items[1]]);
        PageManager.openWebComponent({ url: "/mobile/bundles/calendar?version=1", page_id: "calendar", title: "Calendar" });
    },
    tasks: function () {
        PageManager.openComponent("stack", {
            componentCode: "demo.alltasks",
            title: "All tasks",
            scriptPath: currentDomain + "/mobile/components/tasks.js?version=1",
            rootWidget: { name: "list", settings: { objectName: "list" } }
        });
    },
    notes: function () {
        PageManager.openWidget("list", {
            title: "Notes",
            onReady: function (notes) {
                notes.setItems([{ id: "note1", title: "First note" }, { id: "note2", title: "Second note" }], []);
            },
            onError: function (message) {
                console.error(message);
            }
        });
    },
    colleagues: function () {
        PageManager.openList({ name: "Colleagues", data: [{ ID: "1", NAME: "Demo User" }, { ID: "2", NAME: "Classic User" }] });
    },
    news: function () {
        PageManager.openPage({ url: "/mobile/", title: "News" });
    },
    reload: function () {
        menu.setItems(items, sections);
    }
};

menu.setListener(function (event, data) {
    if (event == "onItemSelected" && actions[data.id]) {
        actions[data.id]();
    }
});

function showMenu() {
    menu.setItems(items, sections);
}

if (isViewLoaded) {
    showMenu();
} else {
    BX.addCustomEvent("onViewLoaded", showMenu);
}
