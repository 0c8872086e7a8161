/*
 * Drives the static helpers of the pdm_mftbom form businesses against a FormDataModel and a
 * FormView built on it, as the form's plug-ins would. seed saves an org, a PCS unit, a material
 * with config "1" whose auxiliary property affects planning, and that material's audited, enabled
 * production info under the org; it then sets the model's createorg. Tests add entry rows through
 * row, read them back through entry, and check values, visibility, enablement, must-input flags
 * and notifications on the view.
 */
package kd.mmc.fmm.business.bom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The helpers of the pdm_mftbom form, called with its view and model as its plug-ins do. */
class BomFormTest {
    /**
     * These are built for each test instance, so entry rows and view state start empty in every
     * test.
     */
    private final FormDataModel dm = new FormDataModel("pdm_mftbom");
    private final FormView fv = new FormView(dm);
    private DynamicObject org, unit, mat, info;

    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            obj.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /** A material whose auxiliary property is used and does (or does not) affect planning. */
    private DynamicObject material(String config, boolean affectsPlan, Object... kv) {
        // Uses the seeded unit as base unit and gives the auxiliary property one auxptyentry row;
        // the pairs in kv are set last, so they can override these fields.
        DynamicObject m = BusinessDataServiceHelper.newDynamicObject("bd_material");
        m.set("baseunit", unit);
        m.set("configproperties", config);
        m.set("isuseauxpty", true);
        m.getDynamicObjectCollection("auxptyentry").addNew().set("isaffectplan", affectsPlan);
        for (int i = 0; i < kv.length; i += 2) {
            m.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {m});
        return m;
    }

    /**
     * Production info under the seeded org, audited (C), enabled, with its BOM auxiliary property
     * required; org must be saved before this is called.
     */
    private DynamicObject info(DynamicObject material, String attr) {
        return save("bd_materialmftinfo", "masterid", material, "createorg", org, "status", "C", "enable", "1",
            "materialattr", attr, "isbompauxattmust", true);
    }

    private static DynamicObject type(String purpose, String configType, Object... kv) {
        DynamicObject t = save("pdm_bomtype", "purpose", purpose, "configtype", configType);
        // Extra pairs are applied after the first save and then saved again.
        for (int i = 0; i < kv.length; i += 2) {
            t.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {t});
        return t;
    }

    private int row(Object... kv) {
        // Appends a row to entry and returns its index, counting from 0 in a fresh model.
        int r = dm.createNewEntryRow("entry");
        for (int i = 0; i < kv.length; i += 2) {
            dm.setValue((String) kv[i], kv[i + 1], r);
        }
        return r;
    }

    private Object entry(String field, int row) {
        // Reads the entry row's object directly rather than through getValue.
        return dm.getEntryEntity("entry").get(row).get(field);
    }

    private static Object id(Object obj) {
        // Gives the key of a base-data value, or null, so that assertions compare keys rather than
        // objects.
        return obj == null ? null : ((DynamicObject) obj).getPkValue();
    }

    private boolean mustInput(String key) {
        return ((FieldEdit) fv.getControl(key)).isMustInput();
    }

    private boolean mustInput(String key, int row) {
        // Gets the row-level control of an entry field; the cast expects a FieldEdit.
        return ((FieldEdit) fv.getFlexControl(key, row)).isMustInput();
    }

    @BeforeEach
    void seed() {
        org = save("bos_org", "number", "BOMFORM");
        unit = save("bd_measureunits", "number", "PCS");
        mat = material("1", true);
        info = info(mat, "10010");
        dm.setValue("createorg", org);
    }

    @Test
    void defaultsFollowTheChosenMaterialOptionRowTypeAndBomType() {
        // Sets the header production info from the material, giving the seeded info's key.
        MFTBomEditbusiness.setMaterialInfoByMaterial(dm, org, mat);
        assertEquals(info.getPkValue(), id(dm.getValue("material")));

        DynamicObject product = material("3", true);
        DynamicObject productInfo = info(product, "10020");
        // This first row makes r row 1, so row 0 can show that the material change reached only
        // row r.
        row("entrytype", "B");
        int r = row("opt", true, "preferopt", true);
        MFTBomEditbusiness.setEntryMaterialInfoByMaterial(dm, org, new ChangeData(null, r, null, product), r, fv);
        // Choosing the product fills its info and base unit, jump level true, backflush A, issue
        // mode 11010, its config and attribute, and clears the opt and preferopt that were set on
        // the row.
        assertEquals(Arrays.asList(productInfo.getPkValue(), unit.getPkValue(), true, "A", "11010", "3", "10020",
            false, false), Arrays.asList(id(entry("entrymaterial", r)), id(entry("entryunit", r)),
            entry("entryisjumplevel", r), entry("entryisbackflush", r), entry("entryissuemode", r),
            entry("configproperties", r), entry("entrymaterialattr", r), entry("opt", r), entry("preferopt", r)));
        assertNull(entry("entrymaterial", 0));

        DynamicObject box = save("bd_measureunits", "number", "BOX");
        DynamicObject feature = save("pdm_featuretype", "number", "FT", "basicunit", box);
        // The feature type replaces the unit with its own basic unit, BOX, and turns jump level
        // off.
        MFTBomEditbusiness.setDefaultValueByFeatureType(dm, new ChangeData(null, r, null, feature), r);
        assertEquals(box.getPkValue(), id(entry("entryunit", r)));
        assertEquals(false, entry("entryisjumplevel", r));

        // Row r, which the test never gave an entry type, reads B after the call.
        MFTBomEditbusiness.setEntryTypeDefault(-1, 0, new RowDataEntity[] {new RowDataEntity(r, null)}, dm);
        assertEquals("B", entry("entrytype", r));

        Date sure = new Date(1700000000000L);
        // With validatetimetype B, the row's valid date becomes the type's fixed suretime.
        MFTBomEditbusiness.setValidateTime(type("A", "A", "validatetimetype", "B", "suretime", sure), dm, r);
        assertEquals(sure, entry("entryvaliddate", r));

        dm.createNewEntryRow("copentry");
        dm.createNewEntryRow("copentry");
        // Row 0 gets the material behind info; row 1 is set and then cleared with null.
        MFTBomEditbusiness.updateCopEntryMatId(dm, info, 0);
        MFTBomEditbusiness.updateCopEntryMatId(dm, productInfo, 1);
        MFTBomEditbusiness.updateCopEntryMatId(dm, null, 1);
        assertEquals(mat.getPkValue(), id(dm.getValue("copentrymaterialid", 0)));
        assertNull(dm.getValue("copentrymaterialid", 1));
    }

    @Test
    void resetClearsTheMaterialDataAndEntries() {
        dm.setValue("materialid", mat);
        dm.setValue("material", info);
        dm.setValue("version", save("bd_bomversion_new", "number", "V1"));
        row("entrymaterialid", mat);
        dm.getEntryEntity("qtyentry").addNew();
        dm.createNewEntryRow("copentry");
        dm.createNewEntryRow("setupentry");

        // Clears the three header values and empties all four entries, whether their rows came
        // from createNewEntryRow or from a direct addNew.
        MFTBomEditbusiness.reSetFormDFata(dm);

        assertEquals(Arrays.asList(null, null, null), Arrays.asList(dm.getValue("materialid"),
            dm.getValue("material"), dm.getValue("version")));
        for (String entry : new String[] {"entry", "qtyentry", "copentry", "setupentry"}) {
            assertTrue(dm.getEntryEntity(entry).isEmpty(), entry);
        }
    }

    @Test
    void fieldsAreShownLockedAndRequiredByBomType() {
        // A type with purpose B and config type B; row 0 has entry type A and row 1 entry type B,
        // both with a feature type and a material.
        DynamicObject configured = type("B", "B");
        DynamicObject feature = save("pdm_featuretype", "number", "FT");
        row("entrytype", "A", "featuretype", feature, "entrymaterialid", mat);
        row("entrytype", "B", "featuretype", feature, "entrymaterialid", mat);

        MFTBomEditbusiness.matOrMatId(configured, fv);
        MFTBomEditbusiness.isEntryMatInfoEnable(configured, fv, dm, true);
        MFTBomEditbusiness.setEntryType(configured, fv, dm);
        // Under this type the header uses materialid, required, instead of material; the feature
        // type column shows, entrymaterial hides, and the entry type stays editable.
        assertEquals(Arrays.asList(false, true, true, false, true, false, true), Arrays.asList(
            fv.getVisible("material"), fv.getVisible("materialid"), mustInput("materialid"), mustInput("material"),
            fv.getVisible("featuretype"), fv.getVisible("entrymaterial"), fv.getEnable("entrytype", 1)));
        // Rows of type A can edit material and version but not feature type; rows of type B the
        // other way round.
        assertEquals(Arrays.asList(true, false, true, false, true, false), Arrays.asList(
            fv.getEnable("entrymaterialid", 0), fv.getEnable("featuretype", 0), fv.getEnable("entryversion", 0),
            fv.getEnable("entrymaterialid", 1), fv.getEnable("featuretype", 1), fv.getEnable("entryversion", 1)));
        // Each row keeps only the value its type allows: row 0 loses its feature type and row 1
        // its material.
        assertEquals(Arrays.asList(null, mat.getPkValue(), feature.getPkValue(), null), Arrays.asList(
            entry("featuretype", 0), id(entry("entrymaterialid", 0)), id(entry("featuretype", 1)),
            entry("entrymaterialid", 1)));

        DynamicObject manufacturing = type("A", "B");
        // Switching to purpose A requires entrymaterial on row 1, locks the entry type and resets
        // it to A, and hides the feature type column.
        MFTBomEditbusiness.isEntryMatInfoEnable(manufacturing, fv, dm, true);
        MFTBomEditbusiness.setEntryType(manufacturing, fv, dm);
        assertEquals(Arrays.asList(true, false, false, "A", false), Arrays.asList(mustInput("entrymaterial", 1),
            mustInput("entrymaterialid", 1), fv.getEnable("entrytype", 1), entry("entrytype", 1),
            fv.getVisible("featuretype")));

        dm.setValue("configuredcode", save("pdm_configuredcode", "number", "CC"));
        dm.setValue("type", type("C", "A"));
        // Type C, A requires a configured code; the B, B type drops the requirement and clears the
        // code.
        MFTBomEditbusiness.showConfigCode(fv, dm);
        assertTrue(mustInput("configuredcode"));
        dm.setValue("type", configured);
        MFTBomEditbusiness.showConfigCode(fv, dm);
        assertFalse(mustInput("configuredcode"));
        assertNull(dm.getValue("configuredcode"));
        assertTrue(MFTBomEditbusiness.isConfigType(dm));

        // The version is required only for a material with material versions or for a type with
        // isversion; the seeded material has neither.
        assertFalse(MFTBomEditbusiness.setBOMVersionMustInput(fv, info, manufacturing));
        assertFalse(mustInput("version"));
        DynamicObject versioned = material("1", true, "isenablematerialversion", true);
        assertTrue(MFTBomEditbusiness.setBOMVersionMustInput(fv, info(versioned, "10010"), manufacturing));
        assertTrue(mustInput("version"));
        assertTrue(MFTBomEditbusiness.setBOMVersionMustInput(fv, mat, type("A", "A", "isversion", true)));
        // This is true even for a material loaded with just id and number.
        assertTrue(MFTBomEditbusiness.isEnableMaterialVersion(
            BusinessDataServiceHelper.loadSingle(versioned.getPkValue(), "bd_material", "id,number")));
    }

    private static Set<Object> ids(String entity, QFilter filter, List<Object> among) {
        // Limited to the given ids, so only the rows this test made are counted.
        return QueryServiceHelper.query(entity, "id", new QFilter[] {filter, new QFilter("id", "in", among)})
            .stream().map(r -> r.get("id")).collect(Collectors.toSet());
    }

    @Test
    void versionAndComponentFiltersLetThroughTheRightRows() {
        // Version 0 has rule R1 for mat, version 1 rule R1 for another material, version 2 rule R2
        // for mat.
        DynamicObject rule = save("bd_bomversionrule_new", "number", "R1");
        DynamicObject otherMat = material("1", false);
        List<Object> versions = Arrays.asList(save("bd_bomversion_new", "bomversionrule", rule, "material", mat)
            .getPkValue(), save("bd_bomversion_new", "bomversionrule", rule, "material", otherMat).getPkValue(),
            save("bd_bomversion_new", "bomversionrule", save("bd_bomversionrule_new", "number", "R2"), "material",
                mat).getPkValue());
        // Purpose B keeps only the versions of both the rule and the material; purpose A keeps
        // every version of the rule; without isversion there is no filter.
        assertEquals(Set.of(versions.get(0)), ids("bd_bomversion_new", MFTBomEditbusiness.createVerFilter(
            type("B", "A", "isversion", true, "versionrule", rule), mat), versions));
        assertEquals(Set.of(versions.get(0), versions.get(1)), ids("bd_bomversion_new",
            MFTBomEditbusiness.createVerFilter(type("A", "A", "isversion", true, "versionrule", rule), mat),
            versions));
        assertNull(MFTBomEditbusiness.createVerFilter(type("A", "A"), mat));

        // Component 0 is mat itself, followed by materials with config empty, 1, 2 and 3.
        List<Object> comps = Arrays.asList(mat.getPkValue(), material("", false).getPkValue(),
            material("1", false).getPkValue(), material("2", false).getPkValue(), material("3", false).getPkValue());
        DynamicObject product = material("3", false);
        // With mat as parent, only mat itself is shut out.
        assertEquals(Set.copyOf(comps.subList(1, 5)), ids("bd_material",
            MFTBomEditbusiness.filterEntryMaterial(mat, type("A", "B")), comps));
        // Another parent under type B, A lets every component through.
        assertEquals(Set.copyOf(comps), ids("bd_material",
            MFTBomEditbusiness.filterEntryMaterial(otherMat, type("B", "A")), comps));
        // Type B, B shuts out the config 3 component.
        assertEquals(Set.copyOf(comps.subList(0, 4)), ids("bd_material",
            MFTBomEditbusiness.filterEntryMaterial(otherMat, type("B", "B")), comps));
        // A config 3 parent under type B, A shuts out the config 2 and config 3 components.
        assertEquals(Set.copyOf(comps.subList(0, 3)), ids("bd_material",
            MFTBomEditbusiness.filterEntryMaterial(product, type("B", "A")), comps));
    }

    @Test
    void auxiliaryPropertyIsRequiredOnlyWhenItAffectsPlanning() {
        // Row 0 holds the seeded info, whose aux property affects planning; row 1 holds info whose
        // aux property does not, and both rows carry the same aux value.
        DynamicObject manufacturing = type("A", "A");
        DynamicObject aux = save("bd_flexauxprop", "number", "AUX");
        row("entrymaterial", info, "entryauxproperty", aux);
        row("entrymaterial", info(material("1", false), "10010"), "entryauxproperty", aux);

        MFTBomEditbusiness.setEntryColAuxpMustImput(fv, dm, "entry", manufacturing, "entrymaterial",
            "entryauxproperty");
        // Only row 0 keeps the aux value and stays required and editable; row 1 is cleared, locked
        // and optional.
        assertEquals(Arrays.asList(true, true, aux.getPkValue(), false, false, null), Arrays.asList(
            mustInput("entryauxproperty", 0), fv.getEnable("entryauxproperty", 0), id(entry("entryauxproperty", 0)),
            mustInput("entryauxproperty", 1), fv.getEnable("entryauxproperty", 1), entry("entryauxproperty", 1)));

        // Required for purpose A in the seeded org; purpose B, another org with no production
        // info, or no org gives false.
        assertTrue(MFTBomEditbusiness.isAuxpMustInput(mat, manufacturing, org));
        assertFalse(MFTBomEditbusiness.isAuxpMustInput(mat, type("B", "A"), org));
        assertFalse(MFTBomEditbusiness.isAuxpMustInput(mat, manufacturing, save("bos_org", "number", "O2")));
        assertFalse(MFTBomEditbusiness.isAuxpMustInput(mat, manufacturing, null));

        dm.setValue("auxproperty", aux);
        // With false, the header aux property is cleared, locked and optional.
        MFTBomEditbusiness.setAuxpMustInput(fv, dm, false, -1, "auxproperty");
        assertEquals(Arrays.asList(null, false, false), Arrays.asList(dm.getValue("auxproperty"),
            fv.getEnable("auxproperty"), mustInput("auxproperty")));
    }

    @Test
    void componentRowsWithAnAuditedBomAreMarked() {
        DynamicObject version = save("bd_bomversion_new", "number", "V1");
        // Only mat has an audited (C), enabled BOM, with version V1; the other material's BOM has
        // status A.
        save("pdm_mftbom", "createorg", org, "materialid", mat, "version", version, "status", "C", "enable", "1");
        DynamicObject other = material("1", false);
        save("pdm_mftbom", "createorg", org, "materialid", other, "status", "A", "enable", "1");
        row("entrymaterialid", mat, "entryversion", version);
        row("entrymaterialid", mat);
        row("entrymaterialid", other);

        MFTBomEditbusiness.setHasEntryBom(dm);

        // Only the row with mat and V1 is marked; neither mat without a version nor the other
        // material is.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(entry("hasbom", 0), entry("hasbom", 1),
            entry("hasbom", 2)));
    }

    @Test
    void workstationTabShowsTheChosenComponent() {
        // With no component row the page reports the select-a-row error and keeps the workstation
        // panel hidden.
        MFTBomWorkstationEditBusiness.showTabPage(fv, dm, 0);
        assertEquals(Arrays.asList("error:请选择一行组件。"), fv.getNotifications());
        assertFalse(fv.getVisible("flex_workstation"));

        row("entrymaterial", info, "entryunit", unit);
        MFTBomWorkstationEditBusiness.showTabPage(fv, dm, 0);
        // With a row, its material and unit are copied into the _ws fields, the panel shows, and
        // both tab views are refreshed.
        assertEquals(Arrays.asList(info.getPkValue(), unit.getPkValue(), true), Arrays.asList(
            id(dm.getValue("entrymaterial_ws")), id(dm.getValue("entryunit_ws")), fv.getVisible("flex_workstation")));
        assertTrue(fv.getUpdatedViews().containsAll(Arrays.asList("workstationtab", "fsp_workstation")));
    }

    @Test
    void optionControlTabShowsChangesAndRequiresItsValues() {
        // Row 0 is optional and preferred, with a quantity option from 1 to 3 and quantity 2; row
        // 1, a config 3 material, is not optional.
        row("entrymaterialid", mat, "entryunit", unit, "opt", true, "preferopt", true, "qtyopt", true,
            "minqtyopt", 1, "maxqtyopt", 3, "entryqty", 2);
        row("entrymaterialid", material("3", false), "opt", false);
        MFTSuperBomEditBusiness.showTabPage(fv, dm, 0, "tabpage_matchctlentry");
        // The tab shows the row's seq counting from 1, its material, its flags and its maximum,
        // with preferopt and the minimum editable.
        assertEquals(Arrays.asList(1, mat.getPkValue(), true, true, new BigDecimal(3), true, true), Arrays.asList(
            dm.getValue("entryseq_optctl"), id(dm.getValue("entrymaterial_optctl")), dm.getValue("opt_optctl"),
            dm.getValue("preferopt_optctl"), dm.getValue("maxqtyopt_optctl"), fv.getEnable("preferopt_optctl"),
            fv.getEnable("minqtyopt_optctl")));

        dm.setValue("minqtyopt_optctl", 5);
        // A minimum of 5 above the maximum of 3 gives a tip and restores 1 in both the tab and the
        // row.
        MFTSuperBomEditBusiness.changeOptVal(fv, dm, "minqtyopt_optctl", 0, new ChangeData(null, -1, 1, 5));
        assertEquals(Arrays.asList("tip:组件第1行,选配控制“最小数量”大于“最大数量”"), fv.getNotifications());
        assertEquals(Arrays.asList(BigDecimal.ONE, BigDecimal.ONE), Arrays.asList(dm.getValue("minqtyopt_optctl"),
            entry("minqtyopt", 0)));
        dm.setValue("maxqtyopt_optctl", 4);
        // A valid change is written through to the row.
        MFTSuperBomEditBusiness.changeOptVal(fv, dm, "maxqtyopt_optctl", 0, new ChangeData(null, -1, 3, 4));
        assertEquals(new BigDecimal(4), entry("maxqtyopt", 0));
        dm.setValue("qtyopt_optctl", false);
        // Turning the quantity option off clears it on the row, then locks the maximum and zeroes
        // it.
        MFTSuperBomEditBusiness.changeOptVal(fv, dm, "qtyopt_optctl", 0, new ChangeData(null, -1, true, false));
        assertEquals(Arrays.asList(false, false, BigDecimal.ZERO), Arrays.asList(entry("qtyopt", 0),
            fv.getEnable("maxqtyopt_optctl"), dm.getValue("maxqtyopt_optctl")));
        dm.setValue("qtyopt_optctl", true);
        // Turning it back on sets both the minimum and the maximum to the row quantity, 2.
        MFTSuperBomEditBusiness.changeOptVal(fv, dm, "qtyopt_optctl", 0, new ChangeData(null, -1, false, true));
        assertEquals(Arrays.asList(true, new BigDecimal(2), new BigDecimal(2)), Arrays.asList(entry("qtyopt", 0),
            dm.getValue("minqtyopt_optctl"), dm.getValue("maxqtyopt_optctl")));

        MFTSuperBomEditBusiness.showTabPage(fv, dm, 1, "tabpage_matchctlentry");
        // For the row that is not optional, opt and preferopt are locked and opt reads false.
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(fv.getEnable("opt_optctl"),
            fv.getEnable("preferopt_optctl"), dm.getValue("opt_optctl")));
        dm.setEntryCurrentRowIndex("entry", 1);
        dm.setValue("preferopt_optctl", true);
        // Making row 1 preferred takes preferred off row 0.
        MFTSuperBomEditBusiness.changeOptVal(fv, dm, "preferopt_optctl", 1, new ChangeData(null, -1, false, true));
        assertEquals(Arrays.asList(false, true), Arrays.asList(entry("preferopt", 0), entry("preferopt", 1)));

        // A config 3 header material makes optioncontrol required with default A; the config 1
        // material removes both the requirement and the value.
        dm.setValue("material", info(material("3", false), "10010"));
        MFTSuperBomEditBusiness.fieldMustInput(fv, dm);
        assertEquals(Arrays.asList(true, "A"), Arrays.asList(mustInput("optioncontrol"), dm.getValue("optioncontrol")));
        dm.setValue("material", info);
        MFTSuperBomEditBusiness.fieldMustInput(fv, dm);
        assertEquals(Arrays.asList(false, null), Arrays.asList(mustInput("optioncontrol"),
            dm.getValue("optioncontrol")));
        // Row 5 does not exist, so the tab reports the select-a-row error.
        MFTSuperBomEditBusiness.showTabPage(fv, dm, 5, "tabpage_chararule");
        assertTrue(fv.getNotifications().contains("error:请选择一行组件。"));
    }

    @Test
    void featureMaterialListShowsTheAuditedSchemesOfTheRowsFeatureType() {
        BOMFeatureMatEntryLoadBusiness business = BOMFeatureMatEntryLoadBusiness.getInstance();
        // The feature material tab shows for type B, B and hides for type B, A.
        business.setFeatureEntryVisable(fv, type("B", "B"));
        assertTrue(fv.getVisible("featuremattab") && fv.getUpdatedViews().contains(""));
        business.setFeatureEntryVisable(fv, type("B", "A"));
        assertFalse(fv.getVisible("featuremattab"));

        DynamicObject feature = save("pdm_featuretype", "number", "FT");
        DynamicObject shown = material("1", false);
        // The schemes are: audited with the row's feature type, unaudited with it, and audited
        // with another feature type.
        for (Object[] s : new Object[][] {{"C", feature, shown}, {"A", feature, mat},
            {"C", save("pdm_featuretype", "number", "FT2"), mat}}) {
            DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("pdm_proconfigscheme");
            scheme.set("status", s[0]);
            scheme.set("enable", "1");
            scheme.set("materielnum", s[2]);
            scheme.getDynamicObjectCollection("featureinfo").addNew().set("featuretype", s[1]);
            SaveServiceHelper.save(new DynamicObject[] {scheme});
        }
        row("featuretype", feature);
        // The entry already holds mat, so the result also shows that existing rows are replaced.
        dm.getEntryEntity("featurematentry").addNew().set("featuremat", mat);

        business.showMatEntry(dm.getEntryRowEntity("entry", 0));

        // Only the material of the audited scheme with the row's feature type is listed.
        assertEquals(Arrays.asList(shown.getPkValue()), dm.getEntryEntity("featurematentry").stream()
            .map(r -> id(r.get("featuremat"))).collect(Collectors.toList()));
    }
}
