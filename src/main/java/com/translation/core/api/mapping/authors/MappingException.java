package com.translation.core.api.mapping.authors;

import com.shared.lib.core.errors.CoreException;
import org.jetbrains.annotations.Nullable;

/**
 * An authors file that cannot be read or parsed.
 */
public class MappingException extends CoreException {

    public MappingException(@Nullable String message) {
        super(message);
    }

    public MappingException(@Nullable String message, @Nullable Throwable cause) {
        super(message, cause);
    }
}
