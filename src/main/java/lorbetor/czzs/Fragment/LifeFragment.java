package lorbetor.czzs.Fragment;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lorbetor.czzs.util.MainFragmentBase;
import lorbetor.shejiao.R;

/**
 * "生活" section: a plain page, no use for the fab. The score and store sections are the same page.
 */
public class LifeFragment extends Fragment implements MainFragmentBase {
    private TextView tv_content;
    /** The page's text; the other plain sections set their own. */
    protected String mText = "生活";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.plain_fragment_layout, container, false);
        tv_content = (TextView) view.findViewById(R.id.tv_content_plainfragment);
        tv_content.setText(mText);
        return view;
    }

    @Override
    public void setFabOnClick(FloatingActionButton fab) {
        fab.hide();
    }
}
