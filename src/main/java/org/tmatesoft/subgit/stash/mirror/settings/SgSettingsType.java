/*
 * Tags for settings levels that match only by identity. negate gives a tag that matches every
 * other tag.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

public class SgSettingsType {

    public final static SgSettingsType DEFAULTS = new SgSettingsType() {};
    public final static SgSettingsType EDITOR = new SgSettingsType() {};

    protected SgSettingsType() {
    }

    public boolean matches(SgSettingsType other) {
        return this == other;
    }

    /**
     * For example, EDITOR.negate() matches DEFAULTS but not EDITOR.
     */
    public SgSettingsType negate() {
        return new SgSettingsType() {
            public boolean matches(SgSettingsType other) {
                return !SgSettingsType.this.matches(other);
            }
        };
    }
}
