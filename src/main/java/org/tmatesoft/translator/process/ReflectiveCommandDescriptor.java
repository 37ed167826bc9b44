/*
 * Implements Tool by instantiating classes reflectively. parse builds the Arguments object through
 * commandClass's public constructor taking an Invocation, and createTask builds the Task through
 * an executionClass constructor taking the context and those arguments. A TranslatorException
 * thrown inside either constructor is rethrown unchanged, while reflection failures and other
 * exceptions are wrapped with the class or command name. The spec supplies both the help data and
 * the name used to match invocations.
 */
package org.tmatesoft.translator.process;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TranslatorException;

public class ReflectiveCommandDescriptor implements Tool {

    @NotNull
    private final CommandSpec spec;

    @NotNull
    private final Class commandClass;

    @NotNull
    private final Class executionClass;

    @NotNull
    public static ReflectiveCommandDescriptor create(CommandSpec spec, Class commandClass, Class executionClass) {
        return new ReflectiveCommandDescriptor(spec, commandClass, executionClass);
    }

    protected ReflectiveCommandDescriptor(@NotNull CommandSpec spec, @NotNull Class commandClass, @NotNull Class executionClass) {
        this.spec = spec;
        this.commandClass = commandClass;
        this.executionClass = executionClass;
    }

    @NotNull
    public CommandSpec getSpec() {
        return spec;
    }

    /**
     * A spec without a name matches only an invocation without a command name; otherwise the match
     * is exact and case-sensitive.
     */
    public boolean isStandalone(@Nullable String arg) {
        String name = spec.getName();
        if (name == null) {
            return arg == null;
        } else {
            return name.equals(arg);
        }
    }

    @NotNull
    public Arguments parse(@NotNull Invocation invocation) throws TranslatorException {
        try {
            // getConstructor finds only public constructors, so a non-public one ends in the
            // 'Invalid constructor' error.
            Constructor constructor = commandClass.getConstructor(Invocation.class);
            Arguments arguments = (Arguments)constructor.newInstance(invocation);

            return arguments;
        } catch (NoSuchMethodException nsme) {
            throw TranslatorException.wrap(nsme, "Invalid constructor for class %s", commandClass.getName());
        } catch (InstantiationException ie) {
            throw TranslatorException.wrap(ie, "Failed to parse arguments: failed to instantiate class '%s'", commandClass.getName());
        } catch (IllegalAccessException iae) {
            throw TranslatorException.wrap(iae, "Failed to parse arguments: illegal access to class '%s'", commandClass.getName());
        } catch (InvocationTargetException ite) {
            // The real cause is unwrapped, so parsing errors raised by the command's constructor
            // reach the caller with their own message.
            Throwable error = ite.getTargetException();
            if (error instanceof TranslatorException) {
                throw (TranslatorException)error;
            } else {
                throw TranslatorException.wrap(ite, "Failed to parse arguments: %s", ite.getMessage());
            }
        }
    }

    @NotNull
    public Task createTask(@NotNull ExecutionContext context, @NotNull Arguments arguments) throws TranslatorException {
        try {
            // The parameter types are the exact runtime classes of context and arguments, and
            // getConstructor matches declared types exactly. A constructor declared with a
            // supertype or interface, such as Arguments, is not found.
            Constructor constructor = executionClass.getConstructor(context.getClass(), arguments.getClass());
            Task task = (Task)constructor.newInstance(context, arguments);

            return task;
        } catch (NoSuchMethodException nsme) {
            throw TranslatorException.wrap(nsme, "Invalid constructor for class %s", executionClass.getName());
        } catch (InstantiationException ie) {
            throw TranslatorException.wrap(ie, "Failed to instantiate command %s", arguments.getName());
        } catch (IllegalAccessException iae) {
            throw TranslatorException.wrap(iae, "Failed to instantiate command %s", arguments.getName());
        } catch (InvocationTargetException ite) {
            Throwable error = ite.getTargetException();
            if (error instanceof TranslatorException) {
                throw (TranslatorException)error;
            } else {
                throw TranslatorException.wrap(ite, "Failed to instantiate command %s", arguments.getName());
            }
        }
    }
}
