/*
 * Turns a SettingDescriptor into a named repository section on a ConfigBuilder. apply asks the
 * builder for a SectionBuilder under the section name and copies every descriptor value into it.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;

public class SectionApplier {

    @NotNull
    private ConfigBuilder builder;
    @NotNull
    private SettingDescriptor descriptor;
    @NotNull
    private String sectionName;

    public SectionApplier(@NotNull ConfigBuilder builder, @NotNull SettingDescriptor descriptor, @NotNull String sectionName) {
        this.builder = builder;
        this.descriptor = descriptor;
        this.sectionName = sectionName;
    }

    /**
     * All ten values are set, so a null descriptor value is written as null rather than left
     * untouched.
     */
    public void apply() {
        SectionBuilder section = builder.addRepository(sectionName);
        section.setMapper(descriptor.getMapper());
        section.setEmail(descriptor.getEmail());
        section.setCertFile(descriptor.getCertFile());
        section.setRepositoryRoot(descriptor.getRepositoryRoot());
        section.setKeyFile(descriptor.getKeyFile());
        section.setKeyPassword(descriptor.getKeyPassword());
        section.setCertPassword(descriptor.getCertPassword());
        section.setPassword(descriptor.getPassword());
        section.setWorkingDir(descriptor.getWorkingDir());
        section.setEnabled(descriptor.isEnabled());
    }
}
