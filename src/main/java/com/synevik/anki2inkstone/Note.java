/*
 * Holds one exported word as four plain strings, with no checks.
 */
package com.synevik.anki2inkstone;

/**
 * One word of an Inkstone custom list: simplified and traditional characters, numbered pinyin and
 * definition.
 */
public class Note {
    /**
     * A field that is never set stays null. Both the export and NoteAdapter concatenate it, so it
     * then appears as the text null.
     */
    private String simplifiedCharacter;
    private String traditionalCharacter;
    private String pinyin;
    private String definition;

    public String getSimplifiedCharacter() {
        return simplifiedCharacter;
    }

    public void setSimplifiedCharacter(String simplifiedCharacter) {
        this.simplifiedCharacter = simplifiedCharacter;
    }

    public String getTraditionalCharacter() {
        return traditionalCharacter;
    }

    public void setTraditionalCharacter(String traditionalCharacter) {
        this.traditionalCharacter = traditionalCharacter;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getDefinition() {
        return definition;
    }

    public void setDefinition(String definition) {
        this.definition = definition;
    }
}
