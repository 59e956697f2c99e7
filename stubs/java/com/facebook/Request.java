// Stand-in for the Facebook SDK's Request: the "me" and "my friends" graph requests, answered from system properties.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * "me" is the system property {@code fb.user} = "id|first|last|email"; the friends are
 * {@code fb.friends} = "id|first|last" entries separated by ';'. The answer is posted on the
 * main looper; a session that is not open gets null.
 */
public class Request {

    public static final String FRIENDS_PROPERTY = "fb.friends";

    private final Session session;
    private final GraphUserCallback userCallback;
    private final GraphUserListCallback listCallback;

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private Request(Session session, GraphUserCallback userCallback,
            GraphUserListCallback listCallback) {
        this.session = session;
        this.userCallback = userCallback;
        this.listCallback = listCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean opened = session != null && session.isOpened();
            if (userCallback != null) {
                String me = System.getProperty(Session.USER_PROPERTY);
                userCallback.onCompleted(opened && me != null ? new GraphUser(me) : null,
                        new Response());
            } else if (listCallback != null) {
                listCallback.onCompleted(opened ? friends() : null, new Response());
            }
        });
    }

    private static List<GraphUser> friends() {
        List<GraphUser> friends = new ArrayList<GraphUser>();
        for (String entry : System.getProperty(FRIENDS_PROPERTY, "").split(";")) {
            if (!entry.trim().isEmpty()) {
                friends.add(new GraphUser(entry.trim()));
            }
        }
        return friends;
    }
}
