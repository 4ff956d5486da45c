/*
 * Holds a preference choice with a name, description and key value, and supplies a comparator that
 * orders choices by name while ignoring case.
 */
package com.telrenor.gisagri.models.Preferences;

import java.util.Comparator;

public class PreferenceOption {
    private String name, description, keyValue;

    public PreferenceOption(String aName, String aDescription, String aValue) {
        name = aName;
        description = aDescription;
        keyValue = aValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String aName) {
        name = aName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String aDescription) {
        description = aDescription;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(String aKeyValue) {
        keyValue = aKeyValue;
    }

    /**
     * Each call returns a new comparator; sorting the names ["b", null, "A"] gives [null, "A",
     * "b"].
     */
    public static Comparator<PreferenceOption> getComparator() {
        return new Comparator<PreferenceOption>() {
            @Override
            public int compare(PreferenceOption objectA, PreferenceOption objectB) {
                return nullSafeStringComparator(objectA.getName(), objectB.getName());
            }
        };
    }

    private static int nullSafeStringComparator(final String one, final String two) {
        // The XOR is true when exactly one name is null, and the null one sorts first: (null,"a")
        // gives -1 and ("a",null) gives 1.
        if (one == null ^ two == null) {
            return (one == null) ? -1 : 1;
        }

        if (one == null && two == null) {
            return 0;
        }

        return one.compareToIgnoreCase(two);
    }

}
