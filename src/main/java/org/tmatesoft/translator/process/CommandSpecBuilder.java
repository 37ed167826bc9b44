/*
 * Fluent builder for CommandSpec; each setter and adder returns the builder for chaining.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandSpecBuilder {

	@Nullable
    private String name;
    private boolean visible;
	/**
	 * Package-private so the CommandSpec constructor can take these lists directly; entries added
	 * after build still show up in that spec.
	 */
	@NotNull
    List options;
	@NotNull
    List commands;

	public CommandSpecBuilder() {
        this.options = new ArrayList();
        this.commands = new ArrayList();
        // A spec is visible unless setVisible(false) is called.
        this.visible = true;
    }

	@Nullable
    public String getName() {
        return name;
    }

	public CommandSpecBuilder setName(@Nullable String name) {
        this.name = name;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public CommandSpecBuilder setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

	@NotNull
    public CommandSpecBuilder addOption(@NotNull Option option) {
        this.options.add(option);
        return this;
    }

	@NotNull
    public CommandSpecBuilder addCommand(Option command) {
        this.commands.add(command);
        return this;
    }

	@NotNull
    public CommandSpec build() {
        return new CommandSpec(this);
    }
}
