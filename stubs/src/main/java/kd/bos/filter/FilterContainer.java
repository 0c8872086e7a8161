// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.filter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** The filter panel of a list: the values selected in it. */
public class FilterContainer extends Control {
    private final Map<String, Object> selectedValues = new HashMap<>();

    public FilterContainer(String key) {
        super(key);
    }

    public Map<String, Object> getSelectedValues() {
        return selectedValues;
    }
}
