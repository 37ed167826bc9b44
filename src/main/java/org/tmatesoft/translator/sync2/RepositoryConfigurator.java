package org.tmatesoft.translator.sync2;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.command.InstallArguments;
import org.tmatesoft.translator.command.InstallListenerAdapter;
import org.tmatesoft.translator.command.LicenseListener;
import org.tmatesoft.translator.command.RevisionListener;
import org.tmatesoft.translator.command.TranslatorListener;
import org.tmatesoft.translator.command.file.FileOperation;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Runs the repository's import command (getLayoutDirectory). Unset strategy and format fall back to EMPTY
 * listeners, while owner and cancellation are passed on as set, even if null.
 */
public class RepositoryConfigurator {
    
    private static final boolean VERBOSE = true;
    
    private BaseCommand target;
    
    private TranslatorListener strategy;
    private RevisionListener format;
    private FileOperation owner;
    private CancellationCheck cancellation;
    
    public RepositoryConfigurator(@NotNull AbstractRepository repository) {
        // the import command: translates once, installs no hooks and starts no daemon
        target = repository.getLayoutDirectory();
    }

    public TranslatorListener getStrategy() {
        return strategy == null ? TranslatorListener.EMPTY : strategy;
    }
    
    public RepositoryConfigurator withStrategy(TranslatorListener strategy) {
        this.strategy = strategy;
        return this;
    }

    public RevisionListener getFormat() {
        return format == null ? RevisionListener.EMPTY : format;
    }

    public void setFormat(RevisionListener format) {
        this.format = format;
    }

    public FileOperation getOwner() {
        return owner;
    }

    public RepositoryConfigurator withOwner(FileOperation owner) {
        this.owner = owner;
        return this;
    }

    public CancellationCheck getCancellation() {
        return cancellation;
    }

    public void setCancellation(CancellationCheck cancellation) {
        this.cancellation = cancellation;
    }

    /**
     * Replaces target with copy().withArguments(ia), so repeated calls build on the previous
     * result.
     */
    public RepositoryConfigurator withTarget(@NotNull InstallArguments ia) {
        target = target.copy().withArguments(ia);
        return this;
    }
    
    /**
     * Listeners must be attached before target.execute() runs. The hook update afterwards uses
     * EMPTY license and revision listeners, so getFormat() does not see its progress.
     */
    public void execute() throws TranslatorException {
        target.setUndoer(getOwner());
        target.setCancellationCheck(getCancellation());
        target.setInstallListener(new InstallListenerAdapter(getStrategy()));
        target.setShutdownReporter(getFormat());
        target.execute(); // do actual job
        // a one-time translation: hooks, daemon and translation metadata go once it is done
        target.getContext().uninstall(true, LicenseListener.EMPTY, RevisionListener.EMPTY, getCancellation());
    }
}
