package org.tmatesoft.translator.command.file;

import com.a.a.a.b.z;

import java.io.File;

import lombok.SneakyThrows;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Undo action bound to one file. Checked errors are wrapped in TranslatorException and thrown
 * unchecked.
 */
public class ForceDeleteAction implements undo {

    private final File file;

    public ForceDeleteAction(File file) {
        this.file = file;
    }

    @SneakyThrows
    public void execute() {
        try {
            z.a(file);
        } catch (com.a.a.a.a.i error) {
            throw TranslatorException.wrap(error);
        }
    }
}
