/*
 * Tests ProgramAssignBusiness against an in-memory programme bill shown through a FormView.
 * getSelectEntry is walked for both pro_assign and pro_unassign. It posts a notification and
 * returns false until a process row and a component row are selected, and then returns JSON with
 * proData and dataArray. The chosen step rows come from the page cache, keyed by each component
 * row's id. The second test shows setChildGroupChecked widening or narrowing the grid selection
 * along pgroupid/cgroupid links and recording the result in the page cache.
 */
package kd.mmc.fmm.business.programe;

import static kd.mmc.fmm.business.programe.ProgramData.num;
import static kd.mmc.fmm.business.programe.ProgramData.row;
import static kd.SeedData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The assign dialog's selections. */
class ProgramAssignBusinessTest {
    /**
     * JUnit Jupiter creates a new test instance per method by default, so each test gets its own
     * empty bill and view.
     */
    private final ProgramAssignBusiness business = new ProgramAssignBusiness();
    private final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fmm_programassign");
    private final FormView view = new FormView(new FormDataModel(bill));

    @Test
    void assignDialogReturnsTheChosenProcessComponentsAndSteps() {
        DynamicObject phase = save("pmpd_projectphase", "number", "PRG10-PH");
        row(bill, "entryentity", "id", 501L, "processno", "10", "prostatge", phase, "isstage", true,
            "prostatgedesc", "Cut");
        DynamicObject first = row(bill, "groupentity", "id", 901L, "groupseq", 1, "groupid", "G1", "qtynumerator", 5,
            "cancernum", 3);
        row(first, "stageentity", "id", 11L, "assignqty", 2, "unassignqty", 1);
        row(first, "stageentity", "id", 12L, "assignqty", 3, "assginfixscrap", 0.5, "preassignqtynum", 4);
        row(bill, "groupentity", "id", 902L, "groupseq", 2, "groupid", "G2", "qtynumerator", 7, "assignfixscrap", 1);
        FormDataModel model = (FormDataModel) view.getModel();

        // With no process row selected the call returns false and posts its first notification.
        // Selecting process row 0 then gives a second, different notification, because no
        // component row is selected yet.
        assertFalse(business.getSelectEntry(view, model, "pro_assign"));
        assertEquals(Arrays.asList("tip:请选择工序。"), view.getNotifications());
        view.<EntryGrid>getControl("entryentity").selectRows(0);
        assertFalse(business.getSelectEntry(view, model, "pro_assign"));
        assertEquals("tip:请选择要取消分配的数据。", view.getNotifications().get(1));

        view.<EntryGrid>getControl("groupentity").selectRows(1);
        // The cache maps a component row's id to the indexes of its chosen step rows. With step
        // index 1 cached for row 901, dataArray holds 901 carrying only step 12 with numerator 0,
        // followed by the selected row 902.
        view.getPageCache().put("901", business.intArrayToString(new int[] {1}));
        assertTrue(business.getSelectEntry(view, model, "pro_assign"));
        JSONObject data = (JSONObject) view.getReturnedData();
        JSONObject pro = data.getJSONObject("proData");
        assertEquals(Arrays.asList(501L, "10", true, phase.getPkValue(), "Cut"), Arrays.asList(pro.getLong("id"),
            pro.getString("processno"), pro.getBoolean("isstage"), pro.getLong("prostatgeId"),
            pro.getString("prostatgedesc")));
        JSONArray rows = data.getJSONArray("dataArray");
        assertEquals(2, rows.size());
        num(0, rows.getJSONObject(0).get("qtynumerator"));
        JSONObject step = rows.getJSONObject(0).getJSONArray("stageEntry").getJSONObject(0);
        // For pro_assign, a step's assignQty comes from assignqty 3 and its assignFixRate from
        // assginfixscrap 0.5.
        assertEquals(Arrays.asList(12L, "3", "0.5"), Arrays.asList(step.getLong("stageEntryId"),
            step.getBigDecimal("assignQty").stripTrailingZeros().toPlainString(),
            step.getBigDecimal("assignFixRate").stripTrailingZeros().toPlainString()));
        assertEquals("G2", rows.getJSONObject(1).getString("groupId"));
        num(7, rows.getJSONObject(1).get("qtynumerator"));
        num(1, rows.getJSONObject(1).get("assignfixscrap"));

        view.<EntryGrid>getControl("groupentity").selectRows(0);
        view.getPageCache().put("901", "0");
        // For pro_unassign with step index 0 cached, row 901's numerator is its cancernum 3 and
        // step 11's quantity is its unassignqty 1. proData comes back empty.
        assertTrue(business.getSelectEntry(view, model, "pro_unassign"));
        JSONObject undo = ((JSONObject) view.getReturnedData()).getJSONArray("dataArray").getJSONObject(0);
        num(3, undo.get("qtynumerator"));
        num(1, undo.getJSONArray("stageEntry").getJSONObject(0).get("assignQty"));
        assertTrue(((JSONObject) view.getReturnedData()).getJSONObject("proData").isEmpty());

        // Without a selection every step is returned in row order, and step 12's assignQty is its
        // preassignqtynum 4.
        JSONArray all = business.getAssignStageEntry(first.getDynamicObjectCollection("stageentity"));
        num(4, all.getJSONObject(1).get("assignQty"));
        assertEquals(11L, all.getJSONObject(0).getLong("stageEntryId"));
    }

    @Test
    void jumpLevelRowCarriesItsDescendantsInAndOutOfTheSelection() {
        // C0 and C1 are jump-level rows, linked by pgroupid to cgroupid into the chain C0, C1, C2.
        // C3 is a separate root that is not jump-level.
        row(bill, "groupentity", "entryisjumplevel", true, "cgroupid", "C0", "pgroupid", "0");
        row(bill, "groupentity", "entryisjumplevel", true, "cgroupid", "C1", "pgroupid", "C0");
        row(bill, "groupentity", "cgroupid", "C2", "pgroupid", "C1");
        row(bill, "groupentity", "cgroupid", "C3", "pgroupid", "0");
        EntryGrid grid = view.getControl("groupentity");
        // The cache key is the id passed in followed by a fixed suffix, here
        // "7groupEntrycheckedRow".
        String key = 7L + "groupEntrycheckedRow";

        // Checking the plain row C3 adds nothing to the selection.
        grid.selectRows(new int[] {3}, 3);
        business.setChildGroupChecked(grid, 7L, 3, view, view.getModel());
        assertArrayEquals(new int[] {3}, grid.getSelectRows());
        // Checking C0 also selects its descendants C1 and C2, and the cache stores the selected
        // indexes in ascending order, comma-separated.
        grid.selectRows(new int[] {0, 3}, 0);
        business.setChildGroupChecked(grid, 7L, 0, view, view.getModel());
        assertArrayEquals(new int[] {0, 1, 2, 3}, Arrays.stream(grid.getSelectRows()).sorted().toArray());
        assertEquals("0,1,2,3", view.getPageCache().get(key));

        // When the focus row 0 is absent from the selection it counts as unchecked: its
        // descendants 1 and 2 are removed, the focus stays on 0 and the cache keeps "3".
        grid.selectRows(new int[] {1, 2, 3}, 0);
        business.setChildGroupChecked(grid, 7L, 0, view, view.getModel());
        assertArrayEquals(new int[] {3}, grid.getSelectRows());
        assertEquals(0, grid.getFocusRow());
        assertEquals("3", view.getPageCache().get(key));
    }
}
