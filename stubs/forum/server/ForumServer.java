package forum.server;

import com.google.gson.Gson;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

import java.io.FileReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the forum server (the forum's XML-RPC endpoint, not reachable here): Apache XML-RPC
 * over in-memory data seeded from forum-data.json. Every method takes the session token first and
 * answers a struct with "result" (and "result_text" on failure); user names go out as base64 bytes.
 */
public class ForumServer implements XmlRpcHandlerMapping {
    public static final String DATA_FILE = "stubs/forum/server/forum-data.json";

    public static class User { public String id, name, password, avatar = ""; }
    public static class Topic { public String title, author, body; }
    public static class Board { public String id, name, description; public List<Topic> topics = new ArrayList<>(); }
    public static class Message { public String author, to, subject = "", body, date; }
    public static class Conversation { public String id, title, author, date; public List<String> participants = new ArrayList<>(); public List<Message> messages = new ArrayList<>(); }
    public static class Data {
        public Map<String, Boolean> config = new HashMap<>();
        public List<User> users = new ArrayList<>();
        public List<Board> boards = new ArrayList<>();
        public List<Conversation> conversations = new ArrayList<>();
        public List<Message> inbox = new ArrayList<>();
    }

    public final Data data;
    // Session token to user id.
    public final Map<String, String> sessions = new HashMap<>();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private WebServer webServer;

    public ForumServer(String dataFile) throws Exception {
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
    }

    /** Serves on 127.0.0.1 at the port (0: a free one); returns the port. */
    public int start(int port) throws Exception {
        webServer = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        webServer.getXmlRpcServer().setHandlerMapping(this);
        webServer.start();
        return webServer.getPort();
    }

    public void stop() {
        webServer.shutdown();
    }

    public static void main(String[] args) throws Exception {
        int port = new ForumServer(DATA_FILE).start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Forum server stand-in on http://127.0.0.1:" + port + "/xmlrpc");
    }

    @Override
    public XmlRpcHandler getHandler(final String method) {
        return request -> {
            Object[] params = new Object[request.getParameterCount()];
            for (int i = 0; i < params.length; i++) params[i] = request.getParameter(i);
            synchronized (ForumServer.this) {
                try {
                    return handle(method, params);
                } catch (RuntimeException ex) {
                    throw new XmlRpcException("Bad request to " + method + ": " + ex);
                }
            }
        };
    }

    Map<String, Object> handle(String method, Object[] p) throws XmlRpcException {
        String token = (String) p[0];
        User me = user(sessions.get(token));
        switch (method) {
            case "get_config":
                return reply(true, null, new HashMap<String, Object>(data.config));
            case "login": {
                User user = userByName((String) p[1]);
                if (user == null) return fail("No member is called " + p[1] + ".");
                if (!user.password.equals(p[2])) return fail("Incorrect password.");
                String newToken = UUID.randomUUID().toString();
                sessions.put(newToken, user.id);
                return ok("token", newToken, "user_id", user.id);
            }
            case "logout":
                sessions.remove(token);
                return ok();
            case "register": {
                String name = ((String) p[1]).trim();
                if (!flag("sign_up")) return fail("Sign up is closed.");
                if (name.isEmpty() || ((String) p[2]).length() < 4) return fail("Choose a user name and a password of at least 4 characters.");
                if (userByName(name) != null) return fail("The user name " + name + " is taken.");
                User user = new User();
                user.id = String.valueOf(data.users.size() + 1);
                user.name = name;
                user.password = (String) p[2];
                data.users.add(user);
                return ok("user_id", user.id);
            }
            case "get_user_info": {
                String name = (String) p[1];
                User user = name.isEmpty() ? me : userByName(name);
                if (user == null) return fail(name.isEmpty() ? "Please sign in." : "No member is called " + name + ".");
                return ok("user_id", user.id, "username", bytes(user.name), "icon_url", user.avatar,
                        "post_count", postCount(user), "online", sessions.containsValue(user.id));
            }
            case "get_boards": {
                List<Object> boards = new ArrayList<>();
                for (Board board : data.boards)
                    boards.add(struct("id", board.id, "name", board.name, "description", board.description, "topics", board.topics.size()));
                return ok("boards", boards);
            }
            case "search": {
                if (me == null && !flag("guest_search")) return fail("Please sign in to search.");
                String query = ((String) p[1]).toLowerCase();
                List<Object> results = new ArrayList<>();
                for (Board board : data.boards)
                    for (Topic topic : board.topics)
                        if (topic.title.toLowerCase().contains(query) || topic.body.toLowerCase().contains(query))
                            results.add(struct("board", board.name, "title", topic.title, "author", bytes(user(topic.author).name), "body", topic.body));
                return ok("results", results);
            }
            case "get_online_users": {
                List<Object> users = new ArrayList<>();
                for (User user : data.users)
                    if (sessions.containsValue(user.id))
                        users.add(struct("user_id", user.id, "username", bytes(user.name), "icon_url", user.avatar));
                return ok("users", users);
            }
            case "get_statistics": {
                int topics = 0, posts = 0;
                for (Board board : data.boards) topics += board.topics.size();
                for (Conversation conversation : data.conversations) posts += conversation.messages.size();
                return ok("boards", data.boards.size(), "topics", topics, "posts", topics + posts,
                        "members", data.users.size(), "online", new java.util.HashSet<>(sessions.values()).size());
            }
        }
        // The rest is the signed-in user's own.
        if (me == null) return fail("Please sign in.");
        switch (method) {
            case "get_conversations": {
                int start = (Integer) p[1], count = (Integer) p[2];
                List<Conversation> mine = new ArrayList<>();
                for (Conversation conversation : data.conversations)
                    if (conversation.participants.contains(me.id)) mine.add(conversation);
                mine.sort((a, b) -> b.date.compareTo(a.date));
                List<Object> page = new ArrayList<>();
                for (int i = start; i < Math.min(mine.size(), start + count); i++) {
                    Conversation conversation = mine.get(i);
                    Map<String, Object> participants = new HashMap<>();
                    for (String id : conversation.participants)
                        participants.put(id, struct("username", bytes(user(id).name), "icon_url", user(id).avatar));
                    page.add(struct("id", conversation.id, "title", conversation.title, "author_id", conversation.author,
                            "date", date(conversation.date), "participants", participants));
                }
                return ok("total", mine.size(), "conversations", page);
            }
            case "get_conversation": {
                for (Conversation conversation : data.conversations)
                    if (conversation.id.equals(p[1]) && conversation.participants.contains(me.id))
                        return ok("title", conversation.title, "messages", messages(conversation.messages));
                return fail("No such conversation.");
            }
            case "new_conversation": {
                Conversation conversation = new Conversation();
                conversation.participants.add(me.id);
                for (String name : ((String) p[1]).split(",")) {
                    if (name.trim().isEmpty()) continue;
                    User user = userByName(name.trim());
                    if (user == null) return fail("No member is called " + name.trim() + ".");
                    if (!conversation.participants.contains(user.id)) conversation.participants.add(user.id);
                }
                if (conversation.participants.size() < 2) return fail("Name at least one recipient.");
                if (((String) p[2]).trim().isEmpty()) return fail("The subject is empty.");
                conversation.id = String.valueOf(data.conversations.size() + 1);
                conversation.title = ((String) p[2]).trim();
                conversation.author = me.id;
                conversation.date = dateFormat.format(new Date());
                Message message = new Message();
                message.author = me.id;
                message.body = (String) p[3];
                message.date = conversation.date;
                conversation.messages.add(message);
                data.conversations.add(conversation);
                return ok("conv_id", conversation.id);
            }
            case "get_inbox": {
                List<Message> inbox = new ArrayList<>();
                for (Message message : data.inbox)
                    if (message.to.equals(me.id)) inbox.add(message);
                return ok("messages", messages(inbox));
            }
        }
        throw new XmlRpcException("No such method: " + method);
    }

    private List<Object> messages(List<Message> messages) {
        List<Object> list = new ArrayList<>();
        for (Message message : messages)
            list.add(struct("author", bytes(user(message.author).name), "subject", message.subject, "body", message.body, "date", date(message.date)));
        return list;
    }

    private int postCount(User user) {
        int count = 0;
        for (Board board : data.boards)
            for (Topic topic : board.topics) if (topic.author.equals(user.id)) count++;
        for (Conversation conversation : data.conversations)
            for (Message message : conversation.messages) if (message.author.equals(user.id)) count++;
        return count;
    }

    private boolean flag(String name) {
        return Boolean.TRUE.equals(data.config.get(name));
    }

    private User user(String id) {
        for (User user : data.users) if (user.id.equals(id)) return user;
        return null;
    }

    private User userByName(String name) {
        for (User user : data.users) if (user.name.equalsIgnoreCase(name.trim())) return user;
        return null;
    }

    private Date date(String text) {
        try {
            return dateFormat.parse(text);
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, Object> struct(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, Object> reply(boolean result, String text, Map<String, Object> map) {
        map.put("result", result);
        if (text != null) map.put("result_text", text);
        return map;
    }

    private static Map<String, Object> ok(Object... pairs) {
        return reply(true, null, struct(pairs));
    }

    private static Map<String, Object> fail(String text) {
        return reply(false, text, new HashMap<String, Object>());
    }
}
