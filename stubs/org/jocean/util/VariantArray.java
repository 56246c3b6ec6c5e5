/*
 * Stand-in for the interface of this name in the maker's org.jocean.util library, written from
 * this code's callers with only the members they call.
 */
package org.jocean.util;

public interface VariantArray {

    public int getArrayCount();

    public Class<?> getTypeAt(final int idx);

    public Object getVariantAt(final int idx);

    public void setVariantAt(final int idx, final Object variant);

    public String getNameAt(final int idx);
}
