/*
 * Checks submit-time auto-assignment on a bill that is saved and reloaded, so its rows carry
 * stored ids. checkAutoAssignBySubmit returns one prompt per kind of pending quantity, joined by
 * CRLF. autoAssignBySubmit returns "" here and places pending prodtype D quantities on the process
 * numbered 10 and prodtype A quantities on the process numbered 20. After a further save and
 * reload nothing remains pending, so the check returns "".
 */
package kd.mmc.fmm.business.programe;

import static kd.mmc.fmm.business.programe.ProgramData.num;
import static kd.mmc.fmm.business.programe.ProgramData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Pending component and step quantities assigned on submit, on the stored programme bill. */
class ProgramAutoAssignUtilsTest {

    @Test
    void submitAssignsPendingMaterialsToTheFirstProcessAndProductsToTheLast() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
        // Process 20 is row 1 and process 10 is row 2, so first and last follow processno, not row
        // order.
        row(bill, "entryentity", "id", 602L, "processno", "20", "prostatgedesc", "Pack");
        row(bill, "entryentity", "id", 601L, "processno", "10", "prostatgedesc", "Cut", "isstage", true);
        // Pending material quantity: numerator 3 and rate 0.5, plus step 21 with 1 pending and fix
        // scrap 0.2.
        DynamicObject material = row(bill, "groupentity", "prodtype", "D", "groupid", "G1", "assignnumerator", 3,
            "tobeassignrate", 0.5);
        row(material, "stageentity", "id", 21L, "assignstagenumerator", 1, "assginstagefixscrap", 0.2);
        // An existing copy of G1, already assigned to process 601 with numerator 2, which receives
        // the pending material quantity.
        row(bill, "groupentity", "prodtype", "D", "groupid", "G1", "proentryid", "601", "qtynumerator", 2);
        DynamicObject product = row(bill, "groupentity", "prodtype", "A", "assignnumerator", 4);
        row(product, "stageentity", "id", 31L, "assignstagenumerator", 2);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fmm_programassign");
        DynamicObjectCollection groups = stored.getDynamicObjectCollection("groupentity");
        assertEquals("存在材料组件的待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到第一道工序？若不自动分配，请手工分配后再提交。\r\n"
            + "存在联副产品/中间品组件的待分配用量/阶梯用量/固定损耗没有完全分配，是否将自动其分配到最后一道工序？若不自动分配，请手工分配后再提交。",
            ProgramAutoAssignUtils.checkAutoAssignBySubmit(groups));

        assertEquals("", ProgramAutoAssignUtils.autoAssignBySubmit(stored));
        SaveServiceHelper.save(new DynamicObject[] {stored});
        groups = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "fmm_programassign")
            .getDynamicObjectCollection("groupentity");
        // Three rows become two. G1's pending 3 is added to the copy's 2, giving 5; the pending
        // rate 0.5 becomes assignrate; and the first process's description fills groupstatgedesc.
        assertEquals(2, groups.size());
        DynamicObject merged = groups.get(0);
        num(5, merged.get("qtynumerator"));
        num(0.5, merged.get("assignrate"));
        assertEquals("Cut", merged.getString("groupstatgedesc"));
        // The step copy points back to step 21 through stagesourceid, holds the assigned 1 and
        // leaves 0 pending.
        DynamicObject copied = merged.getDynamicObjectCollection("stageentity").get(0);
        assertEquals("21", copied.getString("stagesourceid"));
        num(1, copied.get("assignedstagenumerator"));
        num(0, copied.get("assignstagenumerator"));

        // The product row itself moves onto process 602. Its pending 4 becomes the assigned
        // numerator and pending drops to 0. A group id is filled in where none was set, and its
        // step gets type B and a source id.
        DynamicObject moved = groups.get(1);
        assertEquals(Arrays.asList("602", "20", "Pack"), Arrays.asList(moved.getString("proentryid"),
            moved.getString("entryprono"), moved.getString("groupstatgedesc")));
        num(4, moved.get("qtynumerator"));
        num(0, moved.get("assignnumerator"));
        assertFalse(moved.getString("groupid").isEmpty());
        DynamicObject step = moved.getDynamicObjectCollection("stageentity").get(0);
        num(2, step.get("assignedstagenumerator"));
        assertEquals("B", step.getString("stagetype"));
        assertFalse(step.getString("stagesourceid").isEmpty());
        assertEquals("", ProgramAutoAssignUtils.checkAutoAssignBySubmit(groups));
    }
}
