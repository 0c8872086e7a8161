/*
 * Checks that BomBeanUtil.compare matches a parent key against a component key only when material
 * number, id and version all agree, and that it rejects an object of another type.
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BomBeanUtilTest {
    /**
     * key fills the first six constructor slots; component fills the last six, with "aux" and "r1"
     * in the opposite order to key.
     */
    private static BomBeanUtil key(String matNumber, String matId, String version) {
        return new BomBeanUtil(matNumber, matId, "cfg", version, "r1", "aux", null, null, null, null, null, null);
    }

    private static BomBeanUtil component(String matNumber, String matId, String version) {
        return new BomBeanUtil(null, null, null, null, null, null, matNumber, matId, "cfg", version, "aux", "r1");
    }

    @Test
    void parentKeyMatchesComponentKeyOnlyWhenEveryPartIsEqual() {
        assertTrue(key("M1", "101", "V1").compare(component("M1", "101", "V1")));
        assertFalse(key("M1", "101", "V1").compare(component("M1", "101", "V2")));
        assertFalse(key("M1", "101", "V1").compare(component("M1", "102", "V1")));
        assertFalse(key("M1", "101", "V1").compare("M1"));
    }
}
