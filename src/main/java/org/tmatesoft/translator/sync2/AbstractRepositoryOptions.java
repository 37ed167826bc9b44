/*
 * Holds per-run settings for an operation on a repository, and subclasses supply execute(). The
 * translator, root directory and environment are read from the context given at construction each
 * time they are asked for. The strategy, policy, store and cancellation fields may stay null,
 * because their getters substitute defaults. The store is the exception: its default is created
 * lazily and then kept. The strategy, policy and enabled setters return this so they can be
 * chained, as withDefaults does.
 */
package org.tmatesoft.translator.sync2;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.command.ConfigureArguments;
import org.tmatesoft.translator.command.ConfigureListener;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.layout.DefaultLayoutListener;
import org.tmatesoft.translator.history.LayoutListener;
import org.tmatesoft.translator.util.PlatformEnvironment;
import org.tmatesoft.translator.util.TranslatorException;

public abstract class AbstractRepositoryOptions {
    
    protected static final String DEFAULT_ENCODING = "UTF-8";
    
    private final AbstractRepository context;
    private FileOperation strategy;
    private ConfigureListener policy;
    private LayoutListener store;
    private CancellationCheck cancellation;
    private boolean enabled;

    protected AbstractRepositoryOptions(AbstractRepository context) {
        this.context = context;
        // Options start enabled, and withDefaults sets this back to true as well.
        this.enabled = true;
    }

    public abstract void execute() throws TranslatorException;
    
    public AbstractRepository getContext() {
        return context;
    }
    
    @NotNull
    public BaseTranslator getRepositoryInfo() {
        return context.getTranslator();
    }

    @NotNull
    public File getLocation() {
        return context.getRootDir();
    }

    @NotNull
    public PlatformEnvironment getTimeouts() {
        return context.getEnvironment();
    }

    public FileOperation getStrategy() {
        // A null strategy is reported as FileOperation.NO_OP, so callers never need a null check;
        // the field itself stays null.
        return strategy == null ? FileOperation.NO_OP : strategy;
    }

    public AbstractRepositoryOptions setStrategy(FileOperation strategy) {
        this.strategy = strategy;
        return this;
    }

    public ConfigureListener getPolicy() {
        return policy == null ? ConfigureListener.NO_OP : policy;
    }

    public AbstractRepositoryOptions setPolicy(ConfigureListener policy) {
        this.policy = policy;
        return this;
    }

    public void setStore(LayoutListener store) {
        this.store = store;
    }

    public LayoutListener getStore() {
        // Unlike the other getters, this one stores the default it creates, so later calls return
        // the same DefaultLayoutListener until setStore replaces it; setStore(null) makes the next
        // call create a fresh one.
        if (store == null) {
            store = new DefaultLayoutListener();
        }
        return store;
    }

    public CancellationCheck getCancellation() {
        return cancellation == null ? CancellationCheck.NONE : cancellation;
    }

    public void setCancellation(CancellationCheck cancellation) {
        this.cancellation = cancellation;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
    public AbstractRepositoryOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * Replaces strategy and policy with explicit NO_OP objects and re-enables the options; store
     * and cancellation are left as they were.
     */
    public AbstractRepositoryOptions withDefaults() {
        return setStrategy(FileOperation.NO_OP)
            .setPolicy(ConfigureListener.NO_OP)
            .setEnabled(true);
    }
    
    /**
     * The base version ignores the arguments and returns this unchanged.
     */
    public AbstractRepositoryOptions configure(ConfigureArguments ca) {
        return this;
    }

    /**
     * Falls back to "localhost" when the local address can't be resolved or its host name contains
     * no dot; for example "box1" yields "localhost", while "box1.corp" is returned unchanged.
     */
    @NotNull
    protected static String localHostName() {
        try {
            InetAddress localHost = InetAddress.getLocalHost();
            if (localHost == null) {
                return "localhost";
            }
            String hostName = localHost.getHostName();
            if (hostName == null || !hostName.contains(".")) {
                return "localhost";
            }
            return hostName;
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
