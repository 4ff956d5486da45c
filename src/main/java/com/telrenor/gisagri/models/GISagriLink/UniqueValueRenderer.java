/*
 * Extends SimpleRenderer, passing the default color up to it, and adds a field name and an ordered
 * list of UniqueValue entries that can be appended to and read back by position.
 */
package com.telrenor.gisagri.models.GISagriLink;

import java.util.ArrayList;

public class UniqueValueRenderer extends SimpleRenderer {
    private String field;
    private ArrayList<UniqueValue> render_values;

    public UniqueValueRenderer(String default_color, String field, ArrayList<UniqueValue> render_values){
        super(default_color);
        this.field = field;
        this.render_values = render_values;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ArrayList<UniqueValue> getRender_values() {
        return render_values;
    }

    public void setRender_values(ArrayList<UniqueValue> render_values) {
        this.render_values = render_values;
    }

    public void addUniqueValue(UniqueValue uniqueValue){
        // Appends to the list given at construction or by setRender_values, so that list must not
        // be null.
        render_values.add(uniqueValue);
    }

    /**
     * Bounds the index by the list size: with three entries, index 2 returns the third entry and
     * index 3 returns null instead of throwing.
     */
    public UniqueValue getUniqueValue(int index){
        return index < render_values.size() ? render_values.get(index) : null;
    }
}
