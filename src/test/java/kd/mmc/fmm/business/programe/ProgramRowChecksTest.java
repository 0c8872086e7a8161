/*
 * Covers validators and look-ups over a programme bill's process and component rows. Each
 * validator returns "" when all is well and otherwise a message naming 1-based row numbers.
 * Process numbers may repeat only across non-overlapping validity ranges, and a parent number must
 * name an existing process row. Step batch ranges must not overlap, and each start must lie below
 * its end. The look-ups find component rows by group, process, source id, creation type and step
 * link, and split materials by prodtype.
 */
package kd.mmc.fmm.business.programe;

import static kd.mmc.fmm.business.programe.ProgramData.row;
import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Checks and look-ups over the rows of a programme bill. */
class ProgramRowChecksTest {
    private final ProgramBusiness business = new ProgramBusiness();

    @Test
    void processRowsWithRepeatedNumberMissingParentOrWrongDatesAreReported() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
        // Rows 1 and 3 share number 10, but their 2024 and 2025 ranges don't overlap, so no repeat
        // is reported; row 2's parent 10 exists.
        row(bill, "entryentity", "processno", "10", "validate", "2024-01-01", "invalidate", "2024-12-31");
        row(bill, "entryentity", "processno", "20", "parentprocessno", "10", "validate", "2024-01-01",
            "invalidate", "2024-12-31");
        row(bill, "entryentity", "processno", "10", "validate", "2025-01-01", "invalidate", "2025-12-31");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
        assertEquals("", new ProcessNoBusiness().proNoRepeatVal(rows));
        assertEquals("", new ProgramProEntryValBusiness().parentProNoVal(rows));

        // Row 4 reuses 10 inside row 1's range and names the missing parent 30, so both checks
        // report it. The 2025 row 3 stays out of the message.
        row(bill, "entryentity", "processno", "10", "parentprocessno", "30", "validate", "2024-06-01",
            "invalidate", "2024-12-01");
        assertEquals("第\"1\"行与第\"4\"行出现重复工序号\"10\"，请修改。", new ProcessNoBusiness().proNoRepeatVal(rows));
        assertEquals("第“4”行对应的上一级工序号不存在或者非工序行请修改。", new ProgramProEntryValBusiness().parentProNoVal(rows));

        DynamicObject last = rows.get(3);
        // validateVal is false when the first date is later than the second, true when they are in
        // order, and true when the first is null.
        assertFalse(business.validateVal(last.getDate("invalidate"), last.getDate("validate")));
        assertTrue(business.validateVal(last.getDate("validate"), last.getDate("invalidate")));
        assertTrue(business.validateVal(null, last.getDate("validate")));
        // A range identical to row 1's still counts as a repeat.
        last.set("validate", "2024-01-01");
        last.set("invalidate", "2024-12-31");
        assertEquals("第\"1\"行与第\"4\"行出现重复工序号\"10\"，请修改。", new ProcessNoBusiness().proNoRepeatVal(rows));
    }

    @Test
    void stepRowsWithStartAboveEndOrOverlappingRangesAreReported() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
        // An empty first component row makes the checked group row 2 in the messages.
        row(bill, "groupentity");
        DynamicObject group = row(bill, "groupentity");
        row(group, "stageentity", "batchstartqty", 0, "batchendqty", 10);
        DynamicObject step = row(group, "stageentity", "batchstartqty", 10, "batchendqty", 20);
        // Ranges 0–10 and 10–20 only touch at 10, so they pass.
        assertEquals("", business.stageEntryVal(group));

        // Start 5 falls inside 0–10, which is an overlap. Start 30 against end 20 gives the
        // start-above-end message instead, and 0–10 twice is an overlap again.
        step.set("batchstartqty", 5);
        assertEquals("第“2”行组件对应的阶梯信息存在批量(从)、批量(至)重叠。", business.stageEntryVal(group));
        step.set("batchstartqty", 30);
        assertEquals("第“2”行组件对应的阶梯信息的“批量(从)”大于等于“批量(至)”。", business.stageEntryVal(group));
        step.set("batchstartqty", 0);
        step.set("batchendqty", 10);
        assertEquals("第“2”行组件对应的阶梯信息存在批量(从)、批量(至)重叠。", business.stageEntryVal(group));
    }

    @Test
    void lookUpsFindComponentRowsByGroupProcessSourceTypeAndStep() {
        DynamicObject mat = save("bd_material", "number", "PRG12-M");
        DynamicObject coProduct = save("bd_material", "number", "PRG12-C");
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
        DynamicObject assigned = row(bill, "groupentity", "groupid", "G1", "proentryid", "501", "sourceid", "s1",
            "prodtype", "D", "entrymaterial", mat);
        row(bill, "groupentity", "groupid", "G1", "createtype", "auto", "prodtype", "A", "entrymaterial", coProduct);
        row(bill, "groupentity", "groupid", "G2", "proentryid", "0", "sourceid", "s2", "createtype", "auto");
        DynamicObject step = row(assigned, "stageentity", "stagesourceid", "11", "assignstagenumerator", 0);
        DynamicObjectCollection groups = bill.getDynamicObjectCollection("groupentity");

        // The pending row is the G1 row with no proentryid, at index 1; an unknown group gives -1.
        assertEquals(1, business.getToBeAssignedGroup(groups, "G1"));
        assertEquals(-1, business.getToBeAssignedGroup(groups, "G9"));
        // Only proentryid 501 is collected; the blank value and "0" are left out.
        assertEquals(Collections.singleton(501L), business.getAssignPro(new FormDataModel(bill)));
        // Index results come back in no fixed order, so they are sorted before comparing.
        assertArrayEquals(new int[] {0, 2}, sorted(business.getSeqBySourceId(groups, Set.of("s1", "s2"))));
        assertArrayEquals(new int[] {1, 2}, sorted(business.getSeqByCreateType(groups, "auto")));
        JSONObject proData = new JSONObject();
        proData.put("id", 501L);
        // The G1 row assigned to process 501 is at index 0. G2's row is on process "0", so nothing
        // matches.
        assertEquals(1, business.getSameAssign(proData, "G1", groups));
        assertEquals(-1, business.getSameAssign(proData, "G2", groups));
        // Steps are matched on the named field. They all count as assigned while the pending
        // numerator is 0, and not once it is 2.
        assertEquals(step, business.getStageEntryObj(assigned, "11", "stagesourceid"));
        assertNull(business.getStageEntryObj(assigned, "12", "stagesourceid"));
        assertTrue(business.isAllStageEntryAssigned(assigned, "assignstagenumerator"));
        step.set("assignstagenumerator", 2);
        assertFalse(business.isAllStageEntryAssigned(assigned, "assignstagenumerator"));
        assertTrue(business.hasStageEntryData(assigned));
        assertFalse(business.hasStageEntryData(groups.get(1)));
        // The prodtype A row's material forms the union set and the prodtype D row's material
        // forms the stuff set.
        assertEquals(Collections.singleton(coProduct.getPkValue()), business.getEntryUnionMat(groups));
        assertEquals(Collections.singleton(mat.getPkValue()), business.getEntryStuffMat(groups));
    }

    /**
     * Returns a new ascending array, leaving the argument unchanged.
     */
    private static int[] sorted(int[] rows) {
        return Arrays.stream(rows).sorted().toArray();
    }

    @Test
    void quantityTypeItemsLockTheStepTypeForJumpLevelRows() {
        // For jump-level rows only the third item, C, is disabled; with false it is enabled.
        List<ComboItem> items = business.getComboItems(true);
        assertEquals(Arrays.asList("A:变动:false", "B:固定:false", "C:阶梯:true"), items.stream()
            .map(i -> i.getValue() + ":" + i.getCaption().getLocaleValue() + ":" + i.isDisable())
            .collect(Collectors.toList()));
        assertFalse(business.getComboItems(false).get(2).isDisable());
    }
}
