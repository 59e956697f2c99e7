/*
 * Lets app code ask the background service for work without waiting for the bind. Each public
 * method builds a Message with the service's static builders and hands it to sendMessageToService.
 * The constructor starts an asynchronous bind. Until onServiceConnected sets the Messenger,
 * messages collect in a shared list, and that callback drains the list in order under the same
 * lock.
 */
package com.dorbevex.android.internal.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.object.FASession;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;

/**
 * Client-side proxy that passes requests to DorbeVexService as Messages over a bound Messenger.
 * Requests made before the binding completes are buffered and replayed once it connects.
 */
public class ApiRequest {

    private static final String TAG = "ApiRequest";

    /**
     * Messages waiting for the binding. This list is also the lock, so a message cannot be added
     * in the middle of a drain and then lost by the clear that follows it.
     */
    private final ArrayList<Message> messages = new ArrayList<Message>();

    /**
     * Null until bound, and null again after a disconnect. While it is null, sends are buffered
     * instead of failing.
     */
    private Messenger service = null;

    private ServiceConnection connection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder boundService) {
            service = new Messenger(boundService);
            Ln.d(TAG, "ApiRequest bound to FollowAppService");

            synchronized (messages) {
                for (Message message : messages) {
                    sendMessageToService(message);
                }
                messages.clear();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    public ApiRequest(Context context) {
        Intent bindIntent = new Intent(context, DorbeVexService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The bind completes later, so
        // requests made right after construction go to the buffer.
        context.bindService(bindIntent, connection, Context.BIND_AUTO_CREATE);
    }

    public boolean getSessionId(FASession session) {
        Message message = DorbeVexService.buildGetSessionIdMessage(session.getDatabaseId());
        return sendMessageToService(message);
    }

    public boolean getCampaigns() {
        Message message = DorbeVexService.buildCheckCampaignMessage();
        return sendMessageToService(message);
    }
    
    public boolean updateCampaigns() {
        Message message = DorbeVexService.buildUpdateCampaignsMessage();
        return sendMessageToService(message);
    }

    public boolean sendNewTokenToServer(String token) {
        Message message = DorbeVexService.buildSendNotificationTokenMessage(token, true);
        return sendMessageToService(message);
    }

    public boolean updateOptIn(boolean optIn) {
        // Clears the sent flag first. The service's skip check requires that flag to be set, so
        // the saved token is sent with the new choice even when token and opt-in look unchanged.
        Configuration.setDeviceTokenSend(false);
        Message message = DorbeVexService.buildSendNotificationTokenMessage(Configuration.getDeviceToken(),
                optIn);
        return sendMessageToService(message);
    }

    public boolean registerGcm() {
        Message message = DorbeVexService.buildRegisterGcmMessage();
        return sendMessageToService(message);
    }

    /**
     * Returns true when the message was sent or buffered. It returns false only when the send
     * threw RemoteException, and then the message is neither sent nor kept.
     */
    private boolean sendMessageToService(Message message) {
        synchronized (messages) {
            if (service != null) {
                try {
                    service.send(message);
                } catch (RemoteException e) {
                    Ln.e(TAG, "Cannot connect to service", e);
                    return false;
                }
            } else {
                messages.add(message);
            }
            return true;
        }
    }
}
