// Stand-in for the host API's MailService: the host's mail sender.
package com.atlassian.stash.mail;

public interface MailService {
    boolean isHostConfigured();

    void submit(MailMessage message);
}
