/*
 * Exercises ProgramBusiness edit handlers on a FormView over an in-memory bill. A component row
 * without proentryid holds the pending quantities, and rows sharing its groupid with a proentryid
 * are its copies assigned to a process. Edits to the pending row are pushed to those copies and
 * the pending figures recomputed as total minus assigned. Step edits that fall below what is
 * already assigned are refused, and the passed value is restored with a notification. Other
 * handlers copy process-row edits to the components on that process, and find or remove assigned
 * step copies.
 */
package kd.mmc.fmm.business.programe;

import static kd.mmc.fmm.business.programe.ProgramData.num;
import static kd.mmc.fmm.business.programe.ProgramData.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Edits on the programme form's component and step rows. */
class ProgramFormEditTest {
    private final ProgramBusiness business = new ProgramBusiness();
    private final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
    private final DynamicObjectCollection groups = bill.getDynamicObjectCollection("groupentity");
    private final FormDataModel model = new FormDataModel(bill);
    private final FormView view = new FormView(model);

    /** Row 0: component G1 with step 11 (numerator 10, fix scrap 2); row 1: its copy assigned to process 501. */
    private DynamicObject[] assignedStep() {
        // Source step 11 has numerator 10 and fix scrap 2. Its copy 12, linked by stagesourceid
        // "11", has 4 and 1 assigned.
        DynamicObject step = row(row(bill, "groupentity", "groupid", "G1"), "stageentity", "id", 11L,
            "batchstartqty", 0, "batchendqty", 20, "stagenumerator", 10, "stagefixscrap", 2, "stagedenominator", 1);
        DynamicObject copy = row(row(bill, "groupentity", "groupid", "G1", "proentryid", "501"), "stageentity",
            "id", 12L, "stagesourceid", "11", "batchendqty", 20, "assignedstagenumerator", 4, "assginedstagefixscrap", 1);
        return new DynamicObject[] {step, copy};
    }

    @Test
    void componentQuantityEditsKeepPendingAndAssignedQuantitiesConsistent() {
        row(bill, "groupentity", "groupid", "G1", "entryqtynumerator", 5, "entryqtydenominator", 1);
        row(bill, "groupentity", "groupid", "G1", "proentryid", "501", "qtynumerator", 2, "assignrate", 0.5);
        row(bill, "groupentity", "groupid", "G2", "entryqtynumerator", 5);

        // Setting row 0's numerator to 8 reaches the G1 copy but not G2, and pending becomes 8
        // minus the assigned 2 = 6.
        business.syncEntryQty(view, model, "entryqtynumerator", new BigDecimal(8), 0);
        num(8, groups.get(1).get("entryqtynumerator"));
        num(5, groups.get(2).get("entryqtynumerator"));
        num(6, groups.get(0).get("assignnumerator"));
        // The denominator 4 goes to the copy's qtydenominator and to the pending
        // assigndenominator.
        business.syncEntryQty(view, model, "entryqtydenominator", new BigDecimal(4), 0);
        num(4, groups.get(1).get("qtydenominator"));
        num(4, groups.get(0).get("assigndenominator"));
        // Fix scrap 1 less the copy's assignrate 0.5 leaves 0.5 pending.
        business.syncEntryQty(view, model, "fixscrap", BigDecimal.ONE, 0);
        num(0.5, groups.get(0).get("tobeassignrate"));
        assertTrue(view.getUpdatedViews().contains(""));

        // Allowed at numerator 8; refused once row 0's numerator drops to 1, under the copy's
        // assigned 2.
        assertTrue(business.isQtyEnableChange(view, model, 0));
        groups.get(0).set("entryqtynumerator", 1);
        assertFalse(business.isQtyEnableChange(view, model, 0));
    }

    @Test
    void stepEditsRecomputePendingRefuseNegativeAndReachAssignedCopies() {
        DynamicObject[] steps = assignedStep();
        // For value 10, the pending numerator is 10 - 4 = 6 and the pending fix scrap is 2 - 1 =
        // 1.
        business.syncStageEntryQty(view, model, 0, BigDecimal.TEN);
        num(6, steps[0].get("assignstagenumerator"));
        num(1, steps[0].get("assginstagefixscrap"));
        num(1, steps[0].get("assginedstagedenominator"));

        // Numerator 3 is below the 4 already assigned, so the passed value 10 is restored, pending
        // stays 6 and one notification is posted.
        steps[0].set("stagenumerator", 3);
        business.syncStageEntryQty(view, model, 0, BigDecimal.TEN);
        num(10, steps[0].get("stagenumerator"));
        num(6, steps[0].get("assignstagenumerator"));
        assertEquals(Arrays.asList("tip:第“1”行组件对应第“1”行阶梯信息，标准用量：分子必须大于已分配用量：分子。"),
            view.getNotifications());
        // The same check applies to fix scrap: 0 is under the assigned 1, so 2 is restored and a
        // second notification follows.
        steps[0].set("stagefixscrap", 0);
        business.syncStageEntryQty(view, model, 0, new BigDecimal(2));
        num(2, steps[0].get("stagefixscrap"));
        assertEquals(2, view.getNotifications().size());

        // Range-end and numerator edits on the source step are copied to its assigned copy.
        steps[0].set("batchendqty", 50);
        steps[0].set("stagenumerator", 12);
        business.syncAssinedStageEntryQty(view, model, 0);
        num(50, steps[1].get("batchendqty"));
        num(12, steps[1].get("stagenumerator"));
        assertTrue(view.getUpdatedViews().contains("stageentity"));
        // A group with no steps yields -1 for the assigned maximum end.
        num(50, business.getMaxEndQty(model.getEntryEntity("stageentity")));
        num(50, business.getAssignStageMaxEndQty(groups, "G1"));
        num(-1, business.getAssignStageMaxEndQty(groups, "G2"));
    }

    @Test
    void processRowEditsReachTheComponentRowsAssignedToIt() {
        // Only the component row on process 501 receives the edited description.
        row(bill, "entryentity", "id", 501L);
        row(bill, "groupentity", "proentryid", "501");
        row(bill, "groupentity", "proentryid", "502", "groupstatgedesc", "old");

        business.syncProStage(view, model, "groupstatgedesc", "Paint", 0);
        assertEquals("Paint", groups.get(0).getString("groupstatgedesc"));
        assertEquals("old", groups.get(1).getString("groupstatgedesc"));
        assertTrue(view.getUpdatedViews().contains("groupentity"));
    }

    @Test
    void deletingStepRowsNamesAssignedOnesAndRemovesTheirCopies() {
        DynamicObject[] steps = assignedStep();
        row(groups.get(0), "stageentity", "id", 13L);
        EntryGrid grid = view.getControl("stageentity");
        grid.selectRows(new int[] {0, 1}, 0);
        // Returns "1" while assigned step 11 is among the selection, and again from the copy row's
        // step; "11" is the only source id in use.
        assertEquals("1", business.isEnbaleDeleteStageEntry(view, model));
        assertEquals(new HashSet<>(Arrays.asList("11")), business.getAssginedStageEntryIds(groups));
        model.setEntryCurrentRowIndex("groupentity", 1);
        grid.selectRows(new int[] {0}, 0);
        assertEquals("1", business.isEnbaleDeleteStageEntry(view, model));

        // Removing the relation drops the copy row whose only step was linked to step 11, while
        // the source row keeps steps 11 and 13.
        business.deleteRelationStage(model, steps[0]);
        assertEquals(1, groups.size());
        assertEquals(2, groups.get(0).getDynamicObjectCollection("stageentity").size());
    }
}
