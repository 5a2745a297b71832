/*
 * Walks the course-table flow from MainActivity. A hint is shown until a class is chosen, and the
 * fab starts SelectTableActivity for a result. There a term is picked from a dialog opened by a
 * toolbar item, and the term's classes load into a RecyclerView and are saved to "table.json".
 * Clicking a class finishes with result code 1 and the class name under "classname".
 * `receiveResult` hands that result back to MainActivity, which then lists the class's courses as
 * strings.
 */
package lorbetor.czzs;

import android.app.Dialog;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import lorbetor.czzs.activity.MainActivity;
import lorbetor.czzs.activity.SelectTableActivity;
import lorbetor.shejiao.R;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CourseTableTest extends AppTestCase {

    // Hint first, the fab picks a term and a class, the class's courses are shown.
    @Test
    public void chooseTermAndClassShowsCourses() throws Exception {
        createUser("13800000001", "小明", "pw1");
        login("13800000001", "pw1");
        MainActivity main = open(MainActivity.class, intent(MainActivity.class));
        settle();
        assertEquals("点击右下角按钮选择班级课表", text(main, R.id.tv_tip_coursetable));
        // Before any class is chosen, only the hint shows and the course list is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.lv_course_coursetable).getVisibility());
        click(main, R.id.fab_main);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SelectTableActivity.class.getName(), request.intent.getComponent().getClassName());

        SelectTableActivity select = open(SelectTableActivity.class, request.intent);
        settle();
        Toolbar toolbar = (Toolbar) select.findViewById(R.id.toolbar_selecttable);
        MenuItemImpl item = null;
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            // Matches the toolbar item by its exact title.
            if ("选择学期".equals(toolbar.getMenu().getItem(i).getTitle().toString())) {
                item = (MenuItemImpl) toolbar.getMenu().getItem(i);
            }
        }
        item.invoke();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The term rows are added next to the dialog's progress bar; a count of 3 children means
        // the two term rows at indexes 1 and 2 are in place.
        ViewGroup terms = (ViewGroup) dialog.findViewById(R.id.progressbar_selecttabledialog).getParent();
        waitFor("terms", () -> terms.getChildCount() == 3);
        assertEquals("2016-2017学年第一学期", ((TextView) terms.getChildAt(1).findViewById(R.id.tv_content_tableitem)).getText());
        TextView second = (TextView) terms.getChildAt(2).findViewById(R.id.tv_content_tableitem);
        assertEquals("2016-2017学年第二学期", second.getText());
        second.performClick();
        // Picking a term closes the dialog and starts loading that term's classes.
        assertFalse(dialog.isShowing());
        RecyclerView classes = (RecyclerView) select.findViewById(R.id.recyclerview_selecttable);
        waitFor("classes", () -> classes.getAdapter().getItemCount() == 2);
        // The loaded classes are written to "table.json" in the app's files directory as a JSON
        // object with class names as keys.
        assertTrue(new JSONObject(new String(Files.readAllBytes(new File(context.getFilesDir(), "table.json").toPath()), "UTF-8"))
                .has("电子商务1602班"));
        classes.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        classes.layout(0, 0, 1000, 2000);
        View row = classes.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("电子商务1602班", ((TextView) row.findViewById(R.id.tv_content_tableitem)).getText());
        row.performClick();
        assertTrue(select.isFinishing());
        // The result code is 1, not RESULT_OK (-1), so that is the value MainActivity must accept.
        assertEquals(1, shadowOf(select).getResultCode());
        assertEquals("电子商务1602班", shadowOf(select).getResultIntent().getStringExtra("classname"));

        // The two activities are opened separately, so the result is delivered to MainActivity by
        // hand.
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("电子商务1602班", text(main, R.id.tv_classname_coursetable));
        assertEquals(View.GONE, main.findViewById(R.id.tv_tip_coursetable).getVisibility());
        ListView courses = (ListView) main.findViewById(R.id.lv_course_coursetable);
        assertEquals(5, courses.getAdapter().getCount());
        // Each course is a string in the form day, periods, course name, "@" room; five courses,
        // from 周一 to 周五.
        assertEquals("周一 3-4节 网络营销 @A204", courses.getAdapter().getItem(0));
        assertEquals("周五 7-8节 形势与政策 @A305", courses.getAdapter().getItem(4));
    }
}
