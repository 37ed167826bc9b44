// Stand-in for the host's mail service: each mail is written as a text file into a mail folder.
package org.example.host.services;

import com.atlassian.stash.mail.MailMessage;
import com.atlassian.stash.mail.MailService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Sends" a mail by writing it to {@code <mailDir>/mail-N.txt}, headers first.
 */
public class HostMail implements MailService {
    private final File mailDir;
    private final AtomicInteger count = new AtomicInteger();

    public HostMail(File mailDir) {
        this.mailDir = mailDir;
    }

    public boolean isHostConfigured() {
        return true;
    }

    public void submit(MailMessage message) {
        String text = "From: " + message.getFrom() + "\nTo: " + message.getTo() + "\nSubject: " + message.getSubject()
                + "\n\n" + message.getText() + "\n";
        try {
            mailDir.mkdirs();
            Files.write(new File(mailDir, "mail-" + System.currentTimeMillis() + "-" + count.incrementAndGet() + ".txt").toPath(),
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write mail into " + mailDir + ": " + e.getMessage(), e);
        }
    }
}
