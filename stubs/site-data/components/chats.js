// Component "demo.chats": the chat list (widget "chat", object "chats"). With no chats yet it shows
// the welcome screen; its button starts the general chat, which then fills the list. A tap on a
// chat marks it read and opens its page.
var dialogs = [];

function showChats() {
    if (dialogs.length == 0) {
        chats.welcomeScreen.show({
            upperText: "No chats yet",
            lowerText: "Start a conversation with your colleagues",
            iconName: "default_avatar",
            startChatButton: { text: "Start chat", params: { dialogId: "general", title: "General chat" } },
            listener: function (params) {
                dialogs.push({
                    id: params.dialogId,
                    title: params.title,
                    subtitle: "Chat started",
                    date: String(Math.floor(Date.now() / 1000)),
                    messageCount: 1
                });
                chats.welcomeScreen.hide();
                chats.setItems(dialogs, []);
            }
        });
    } else {
        chats.setItems(dialogs, []);
    }
}

chats.setListener(function (event, data) {
    if (event == "onItemSelected") {
        // an opened chat has no unread messages
        dialogs.forEach(function (dialog) {
            if (dialog.id == data.id) {
                dialog.messageCount = 0;
                chats.updateItems([dialog]);
            }
        });
        PageManager.openPage({ url: "/mobile/im/?dialog=" + data.id, title: data.title });
    }
});

if (isViewLoaded) {
    showChats();
} else {
    BX.addCustomEvent("onViewLoaded", showChats);
}
