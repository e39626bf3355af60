/*
 * Lists the kinds of person a contact can be, each with an image source name and a badge state
 * string, plus a lookup by constant name.
 */
package com.teldelor.demo.models;

public enum PersonState {
    Unknown(""),
    Visitor("visitor"),
    Speaker("speaker"),
    Exhibitor("exhibitor"),
    /**
     * TeamMember shares the visitor image source.
     */
    TeamMember("visitor");

    private String imageSource;

    private PersonState(String imageSource) {
        this.imageSource = imageSource;
    }

    public String getImageSource() {
        return imageSource;
    }

    /**
     * TeamMember and Unknown both fall through to "visitor".
     */
    public String getBadgeState() {
        switch (this) {
            case Visitor:
                return "visitor";
            case Speaker:
                return "speaker";
            case Exhibitor:
                return "exhibitor";
        }

        return "visitor";
    }

    /**
     * Matches against the constant names ignoring case, so "speaker" gives Speaker. A null or
     * unmatched name gives Unknown.
     */
    public static PersonState fromName(String name) {
        PersonState[] persons = PersonState.values();
        for(PersonState person : persons)
            if(person.toString().equalsIgnoreCase(name))
                return person;

        return Unknown;
    }
}
