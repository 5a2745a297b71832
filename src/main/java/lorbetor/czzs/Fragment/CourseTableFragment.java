package lorbetor.czzs.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import lorbetor.czzs.activity.SelectTableActivity;
import lorbetor.czzs.util.MainFragmentBase;
import lorbetor.shejiao.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Course table of the chosen class. The class comes back from SelectTableActivity and is kept in
 * the "shared_data" preferences; its courses are read from the table SelectTableActivity saved in
 * filesDir/table.json.
 */
public class CourseTableFragment extends Fragment implements MainFragmentBase {
    private TextView tv_classname;
    private TextView tv_tip;
    private ListView lv_course;
    private SharedPreferences sp;
    private List<String> mData = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.course_table_fragment_layout, container, false);
        sp = getActivity().getSharedPreferences("shared_data", Context.MODE_PRIVATE);
        findView(view);
        setData();
        return view;
    }

    private void findView(View view) {
        tv_classname = (TextView) view.findViewById(R.id.tv_classname_coursetable);
        tv_tip = (TextView) view.findViewById(R.id.tv_tip_coursetable);
        lv_course = (ListView) view.findViewById(R.id.lv_course_coursetable);
    }

    /**
     * Shows the saved class's courses, or the hint when no class is chosen or the table lacks it.
     */
    private void setData() {
        String classname = sp.getString("classname", "");
        mData.clear();
        boolean found = false;
        File file = new File(getActivity().getFilesDir() + "/table.json");
        if (!classname.equals("") && file.exists()) {
            try {
                StringBuffer strBuffer = new StringBuffer();
                BufferedReader br = new BufferedReader(new FileReader(file));
                char[] buffer = new char[1024];
                int len;
                while ((len = br.read(buffer)) != -1) {
                    strBuffer.append(new String(buffer, 0, len));
                }
                br.close();
                JSONObject jsonObject = new JSONObject(strBuffer.toString());
                JSONArray courses = jsonObject.getJSONArray(classname);
                for (int i = 0; i < courses.length(); i++) {
                    mData.add(courses.getString(i));
                }
                found = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (found) {
            tv_tip.setVisibility(View.GONE);
            tv_classname.setVisibility(View.VISIBLE);
            lv_course.setVisibility(View.VISIBLE);
            tv_classname.setText(classname);
            lv_course.setAdapter(new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_list_item_1, mData));
        } else {
            tv_tip.setVisibility(View.VISIBLE);
            tv_classname.setVisibility(View.GONE);
            lv_course.setVisibility(View.GONE);
            tv_tip.setText("点击右下角按钮选择班级课表");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1 && data != null) {
            sp.edit().putString("classname", data.getStringExtra("classname")).commit();
            setData();
        }
    }

    @Override
    public void setFabOnClick(FloatingActionButton fab) {
        fab.show();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), SelectTableActivity.class), 1);
            }
        });
    }
}
