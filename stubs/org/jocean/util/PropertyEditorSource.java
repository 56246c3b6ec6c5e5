/*
 * Stand-in for the interface of this name in the maker's org.jocean.util library, written from
 * this code's callers with only the members they call. The library's caller hands an
 * implementation in.
 */
package org.jocean.util;

import java.beans.PropertyEditor;

public interface PropertyEditorSource {

    /**
     * The editor for a declared type name, or null when there is none.
     */
    public PropertyEditor getPropertyEditor(final String typeName);

    /**
     * The default value of a class, as text its editor accepts.
     */
    public String getDefaultValueAsText(final Class<?> cls);
}
