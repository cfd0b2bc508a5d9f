/*
 * Describes one favourite song by an index and a name; equality and hashing both use the pair, so
 * a set keeps one entry per pair.
 */
package com.jieli.frahm.utils;

public class LoveSongInfo {
    private int custerIndex;
    private String name;

    /**
     * The int field is widened to long here; equals compares it numerically against the int field,
     * so the widening does not affect matching.
     */
    public long getCusterIndex() {
        return custerIndex;
    }

    public void setCusterIndex(int custerIndex) {
        this.custerIndex = custerIndex;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "LoveSongInfo{" +
                "custerIndex=" + custerIndex +
                ", name='" + name + '\'' +
                '}';
    }

    @Override
    public int hashCode() {
        return name.hashCode()+custerIndex;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof LoveSongInfo){
            return name.equals(((LoveSongInfo) o).getName()) && custerIndex==((LoveSongInfo) o).getCusterIndex();
        }

        return super.equals(o);
    }
}
