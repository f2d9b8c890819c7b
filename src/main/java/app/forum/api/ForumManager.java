package app.forum.api;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.forum.data.model.Conversation;
import app.forum.data.model.ConversationBox;
import app.forum.data.model.ForumModule;

/**
 * The app's forum modules and the one forum session: the server address comes from the module's
 * metadata (JsonData "url").
 */
public class ForumManager {
    public final ApplicationContext appContext;
    public final Map<Long, ForumModule> modules = new HashMap<>();
    // The forum in use; it holds the session.
    public ForumApi api;

    public ForumManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule module = modules.get(moduleId);
        if (module == null) {
            module = new ForumModule();
            module.moduleId = moduleId;
            modules.put(moduleId, module);
        }
        return module;
    }

    public String getUrl(long moduleId) {
        MetadataModule module = appContext.metadata.getModule(moduleId);
        if (module == null || module.JsonData == null) return null;
        JsonObject json = new Gson().fromJson(module.JsonData, JsonObject.class);
        return json.has("url") ? json.get("url").getAsString() : null;
    }

    /** Points the session at the module's server (a new address starts signed out). */
    public synchronized ForumApi getApi(long moduleId) throws Exception {
        String url = getUrl(moduleId);
        if (api == null || !api.url.equals(url))
            api = new ForumApi(url);
        return api;
    }

    public ForumApi.Result<Map<String, Object>> call(long moduleId, String method, Object... params) {
        try {
            return getApi(moduleId).call(method, params);
        } catch (Exception ex) {
            return new ForumApi.Result<>();
        }
    }

    public void loadForumConfig(long moduleId) {
        ForumApi.Result<Map<String, Object>> result = call(moduleId, "get_config");
        if (result.success)
            getForumModule(moduleId).config = result.data;
    }

    public boolean hasSession() {
        return api != null && api.token != null;
    }

    /** Signs in to the forum of the last loaded module; no user name means no attempt. */
    public ForumApi.Result<Map<String, Object>> signIn(String userName, String password) {
        if (api == null || userName == null || password == null) return new ForumApi.Result<>();
        ForumApi.Result<Map<String, Object>> result = api.call("login", userName, password);
        if (result.success)
            api.token = (String) result.data.get("token");
        return result;
    }

    /** Loads the signed-in user into the module; without a session the module is signed out. */
    public void loadUser(long moduleId) {
        ForumModule module = getForumModule(moduleId);
        if (!hasSession()) {
            module.user = null;
            return;
        }
        ForumApi.Result<Map<String, Object>> result = call(moduleId, "get_user_info", "");
        if (result.success) {
            ForumModule.User user = new ForumModule.User();
            user.userName = ForumApi.text(result.data.get("username"));
            user.userId = ForumApi.text(result.data.get("user_id"));
            user.avatarUrl = ForumApi.text(result.data.get("icon_url"));
            module.user = user;
        } else if (result.message != null) {
            // The server no longer knows the session.
            api.token = null;
            module.user = null;
        }
    }

    public boolean signOut(long moduleId) {
        ForumApi.Result<Map<String, Object>> result = call(moduleId, "logout");
        if (api != null) api.token = null;
        getForumModule(moduleId).user = null;
        return result.success;
    }

    /** Forgets the session and what was loaded, so the next load starts afresh. */
    public synchronized void reset() {
        if (api != null) api.token = null;
        for (ForumModule module : modules.values()) {
            module.config = null;
            module.user = null;
        }
    }

    @SuppressWarnings("unchecked")
    public ForumApi.Result<ConversationBox> getConversations(long moduleId, int page, int pageSize) {
        ForumApi.Result<Map<String, Object>> reply = call(moduleId, "get_conversations", page * pageSize, pageSize);
        ForumApi.Result<ConversationBox> result = new ForumApi.Result<>();
        result.success = reply.success;
        result.message = reply.message;
        if (reply.success) {
            result.data = new ConversationBox();
            result.data.conversations = new ArrayList<>();
            for (Object item : (Object[]) reply.data.get("conversations")) {
                Map<String, Object> map = (Map<String, Object>) item;
                Conversation conversation = new Conversation();
                conversation.id = ForumApi.text(map.get("id"));
                conversation.title = ForumApi.text(map.get("title"));
                conversation.authorId = ForumApi.text(map.get("author_id"));
                conversation.date = (java.util.Date) map.get("date");
                conversation.participants = (HashMap<String, Object>) map.get("participants");
                result.data.conversations.add(conversation);
            }
        }
        return result;
    }
}
