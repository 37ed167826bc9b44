// Stand-in for the host's Git hosting: serves clone/fetch and push over smart HTTP, running the repository hooks before a push.
package org.example.host.services;

import com.atlassian.stash.hook.HookResponse;
import com.atlassian.stash.hook.PreReceiveHook;
import com.atlassian.stash.repository.RefChange;
import com.atlassian.stash.repository.RefChangeType;
import com.atlassian.stash.repository.Repository;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.ReceiveCommand;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;

/**
 * Serves /scm/PROJECT/slug.git/info/refs?service=git-upload-pack|git-receive-pack and the two services. Before
 * the refs are updated each hook is asked; a refusal rejects every ref with the hook's output.
 */
public final class GitReceive {
    private GitReceive() {
    }

    public static void serve(HttpExchange exchange, Repository repository, HostRepositories repositories,
                             final List<PreReceiveHook> hooks) throws IOException {
        final Repository stashRepository = repository;
        org.eclipse.jgit.lib.Repository git = new FileRepositoryBuilder().setGitDir(repositories.getRepositoryDir(repository)).setBare().build();
        try {
            ReceivePack receivePack = new ReceivePack(git);
            receivePack.setBiDirectionalPipe(false);
            receivePack.setPreReceiveHook(new org.eclipse.jgit.transport.PreReceiveHook() {
                public void onPreReceive(ReceivePack rp, Collection<ReceiveCommand> commands) {
                    List<RefChange> changes = new ArrayList<RefChange>();
                    for (ReceiveCommand command : commands) {
                        changes.add(refChange(command));
                    }
                    final StringWriter out = new StringWriter();
                    final PrintWriter writer = new PrintWriter(out, true);
                    HookResponse response = new HookResponse() {
                        public PrintWriter out() {
                            return writer;
                        }

                        public PrintWriter err() {
                            return writer;
                        }
                    };
                    boolean accepted = true;
                    for (PreReceiveHook hook : hooks) {
                        accepted = accepted && hook.onReceive(stashRepository, changes, response);
                    }
                    for (String line : out.toString().split("\r?\n")) {
                        if (line.length() > 0) {
                            rp.sendMessage(line);
                        }
                    }
                    for (ReceiveCommand command : accepted ? new ArrayList<ReceiveCommand>() : commands) {
                        command.setResult(ReceiveCommand.Result.REJECTED_OTHER_REASON, "refused by a repository hook");
                    }
                }
            });
            String query = exchange.getRequestURI().getRawQuery();
            // A request counts as git-upload-pack only by its path or its service parameter, so
            // any other GET, including a refs request with no service parameter, gets a
            // git-receive-pack advertisement here, whereas Git's smart HTTP protocol leaves such a
            // request to the older dumb protocol.
            boolean upload = exchange.getRequestURI().getPath().endsWith("/git-upload-pack")
                    || (query != null && query.contains("service=git-upload-pack"));
            String service = upload ? "git-upload-pack" : "git-receive-pack";
            UploadPack uploadPack = new UploadPack(git);
            uploadPack.setBiDirectionalPipe(false);
            if (exchange.getRequestMethod().equals("GET")) {
                exchange.getResponseHeaders().set("Content-Type", "application/x-" + service + "-advertisement");
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                PacketLineOut packets = new PacketLineOut(body);
                packets.writeString("# service=" + service + "\n");
                packets.end();
                if (upload) {
                    uploadPack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packets));
                } else {
                    receivePack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(packets));
                }
                body.close();
            } else {
                InputStream in = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    in = new GZIPInputStream(in);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/x-" + service + "-result");
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                if (upload) {
                    uploadPack.upload(in, body, null);
                } else {
                    receivePack.receive(in, body, null);
                }
                body.close();
            }
        } finally {
            git.close();
        }
    }

    private static RefChange refChange(ReceiveCommand command) {
        return HostRepositories.refChanges(command.getRefName(), command.getOldId(), command.getNewId(),
                command.getType() == ReceiveCommand.Type.CREATE ? RefChangeType.ADD
                        : command.getType() == ReceiveCommand.Type.DELETE ? RefChangeType.DELETE : RefChangeType.UPDATE).get(0);
    }
}
