/*
 * Holds the key fields of a BOM header and of a replacement-material entry as strings, so that
 * records can be matched against each other. equals and hashCode use every field except
 * material_id. compare instead matches this object's header fields against another object's entry
 * fields. Instances are filled through the full constructor, the entry-only constructor or the
 * setters.
 */
package kd.mmc.fmm.business.bom;

import java.util.Objects;

public class BomBeanUtil {
    /**
     * 表头 料品编号
     */
    String material;
    /**
     * 表头 料品编号空字段兼容
     */
    String material_id;
    /**
     * 表头 特征版本
     */
    String configuredcode;
    /**
     * 表头 BOM版本
     */
    String version;
    /**
     * 表头 替换号
     */
    String replaceno;
    /**
     * 表头 辅助属性
     */
    String auxproperty;

    /**
     * 表体 替换料编号
     */
    String entrymaterialid;
    /**
     * 表体 替换料编号空字段兼容
     */
    String entrymaterialid_id;
    /**
     * 表体 替换料特征版本
     */
    String entryconfiguredcode;
    /**
     * 表体 替换料BOM版本
     */
    String entryversion;
    /**
     * 表体 替换料辅助属性
     */
    String entryauxproperty;
    /**
     * 表体 替换料替换号
     */
    String entryreplaceno;

    public String getEntrymaterialid() {
        return entrymaterialid;
    }

    public void setEntrymaterialid(String entrymaterialid) {
        this.entrymaterialid = entrymaterialid;
    }

    public String getEntrymaterialid_id() {
        return entrymaterialid_id;
    }

    public void setEntrymaterialid_id(String entrymaterialid_id) {
        this.entrymaterialid_id = entrymaterialid_id;
    }

    public String getEntryconfiguredcode() {
        return entryconfiguredcode;
    }

    public void setEntryconfiguredcode(String entryconfiguredcode) {
        this.entryconfiguredcode = entryconfiguredcode;
    }

    public String getEntryversion() {
        return entryversion;
    }

    public void setEntryversion(String entryversion) {
        this.entryversion = entryversion;
    }

    public String getEntryauxproperty() {
        return entryauxproperty;
    }

    public void setEntryauxproperty(String entryauxproperty) {
        this.entryauxproperty = entryauxproperty;
    }

    public String getEntryreplaceno() {
        return entryreplaceno;
    }

    public void setEntryreplaceno(String entryreplaceno) {
        this.entryreplaceno = entryreplaceno;
    }

    public String getMaterial_id() {
        return material_id;
    }

    public void setMaterial_id(String material_id) {
        this.material_id = material_id;
    }

    /**
     * Takes the header fields first, then the entry fields, in the same order as the field
     * declarations.
     */
    public BomBeanUtil(final String material, final String material_id,final String configuredcode,final String version, final String replaceno, final String auxproperty, final String entrymaterialid, final String entrymaterialid_id,
                       final String entryconfiguredcode, final String entryversion, final String entryauxproperty, final String entryreplaceno) {
        this.material = material;
        this.material_id = material_id;
        this.configuredcode = configuredcode;
        this.version = version;
        this.replaceno = replaceno;
        this.auxproperty = auxproperty;
        this.entrymaterialid = entrymaterialid;
        this.entrymaterialid_id = entrymaterialid_id;
        this.entryconfiguredcode= entryconfiguredcode;
        this.entryversion = entryversion;
        this.entryauxproperty = entryauxproperty;
        this.entryreplaceno = entryreplaceno;
    }


    /**
     * Fills only the entry fields; all six header fields, material_id included, stay null.
     */
    public BomBeanUtil(String entrymaterialid, String entryconfiguredcode, String entryversion, String entryauxproperty, String entryreplaceno) {
        this.entrymaterialid = entrymaterialid;
        this.entryconfiguredcode = entryconfiguredcode;
        this.entryversion = entryversion;
        this.entryauxproperty = entryauxproperty;
        this.entryreplaceno = entryreplaceno;
    }


    /**
     * Leaves every field null until it is set through a setter or by code in the same package,
     * since the fields have package access.
     */
    public BomBeanUtil() {

    }

    public String getMaterial() {
        return material;
    }

    public void setMaterial(String material) {
        this.material = material;
    }

    public String getConfiguredcode() {
        return configuredcode;
    }

    public void setConfiguredcode(String configuredcode) {
        this.configuredcode = configuredcode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getReplaceno() {
        return replaceno;
    }

    public void setReplaceno(String replaceno) {
        this.replaceno = replaceno;
    }

    public String getAuxproperty() {
        return auxproperty;
    }

    public void setAuxproperty(String auxproperty) {
        this.auxproperty = auxproperty;
    }

    @Override
    public String toString() {
        // Lists all twelve fields in declaration order; a null field prints as 'null' inside the
        // quotes.
        return "BomBeanUtil{" +
                "material='" + material + '\'' +
                ", material_id='" + material_id + '\'' +
                ", configuredcode='" + configuredcode + '\'' +
                ", version='" + version + '\'' +
                ", replaceno='" + replaceno + '\'' +
                ", auxproperty='" + auxproperty + '\'' +
                ", entrymaterialid='" + entrymaterialid + '\'' +
                ", entrymaterialid_id='" + entrymaterialid_id + '\'' +
                ", entryconfiguredcode='" + entryconfiguredcode + '\'' +
                ", entryversion='" + entryversion + '\'' +
                ", entryauxproperty='" + entryauxproperty + '\'' +
                ", entryreplaceno='" + entryreplaceno + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so an instance of a subclass never equals a BomBeanUtil.
        if (o == null || getClass() != o.getClass()) return false;
        BomBeanUtil that = (BomBeanUtil) o;
        // material_id is left out, so two beans that differ only in that field are equal; a null
        // field matches only null.
        return Objects.equals(material, that.material) && Objects.equals(configuredcode, that.configuredcode) && Objects.equals(version, that.version) && Objects.equals(replaceno, that.replaceno) && Objects.equals(auxproperty, that.auxproperty) && Objects.equals(entrymaterialid, that.entrymaterialid) && Objects.equals(entryconfiguredcode, that.entryconfiguredcode) && Objects.equals(entryversion, that.entryversion) && Objects.equals(entryauxproperty, that.entryauxproperty) && Objects.equals(entryreplaceno, that.entryreplaceno) && Objects.equals(entrymaterialid_id, that.entrymaterialid_id);
    }

    /**
     * Checks whether this object's header describes the other object's entry, pairing material_id
     * with entrymaterialid_id, material with entrymaterialid, and likewise configuredcode,
     * version, replaceno and auxproperty with their entry fields. It is one-directional: a header
     * with material M1 and version V1 matches an entry with entrymaterialid M1 and entryversion V1
     * when the other four pairs also match, but the reverse call compares different fields. Unlike
     * equals, material_id counts here. An object built by the entry-only constructor has a null
     * header, so it matches only entries whose six compared fields are all null.
     */
    public boolean compare(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BomBeanUtil that = (BomBeanUtil) o;
        return Objects.equals(material_id, that.entrymaterialid_id)
                && Objects.equals(material, that.entrymaterialid)
                && Objects.equals(configuredcode, that.entryconfiguredcode)
                && Objects.equals(version, that.entryversion)
                && Objects.equals(replaceno, that.entryreplaceno)
                && Objects.equals(auxproperty, that.entryauxproperty);
    }

    @Override
    public int hashCode() {
        // Hashes the same eleven fields that equals compares, so beans that are equal always have
        // the same hash.
        return Objects.hash(material, configuredcode, version, replaceno, auxproperty, entrymaterialid, entrymaterialid_id, entryconfiguredcode, entryversion, entryauxproperty, entryreplaceno);
    }
}
