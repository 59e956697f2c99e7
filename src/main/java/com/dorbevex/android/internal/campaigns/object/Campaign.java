/*
 * Abstract base holding the identifier and display type that every campaign kind shares. Both are
 * plain mutable fields with no checks, so each stays null until set, and toString prints them
 * after the concrete subclass's simple name.
 */
package com.dorbevex.android.internal.campaigns.object;

/**
 * A parsed campaign ready for display. Each subclass's parse sets the type and identifier.
 */
public abstract class Campaign {

    /**
     * The three display kinds, named as FACampaign's stored codes 1, 2 and 3.
     */
    public enum Type {
        CLASSIC, EVALUATION, RICH
    }

    private String identifier;
    private Type type;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "identifier='" + identifier + '\'' +
                ", type=" + type +
                '}';
    }
}
