// Stand-in for the host API's CancelableEvent: an event whose listeners may cancel the action it announces.
package com.atlassian.stash.event;

import com.atlassian.stash.i18n.KeyedMessage;

import java.util.ArrayList;
import java.util.List;

public abstract class CancelableEvent {
    private final List<KeyedMessage> cancelMessages = new ArrayList<KeyedMessage>();

    public void cancel(KeyedMessage message) {
        cancelMessages.add(message);
    }

    public boolean isCanceled() {
        return !cancelMessages.isEmpty();
    }

    public List<KeyedMessage> getCancelMessages() {
        return cancelMessages;
    }
}
